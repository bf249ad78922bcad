package com.seltarix.app.testing

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.seltarix.app.network.HttpApiClient
import com.seltarix.stub.StandInBackend
import java.io.IOException
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Response
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/**
 * Starts the stand-in backend (stubs/, com.seltarix.stub) in-process on a free port and points the
 * app at it through its own address setting (SharedPreferences "seltarix_api", "api_base_url").
 * [inviteEnabled] is the invite switch the app reads at start. With [signedInPhone] it also creates a signed-in session for that phone in the stand-in and
 * writes it where ApiSession reads it ("seltarix_session": "token", "refresh_token", "phone").
 *
 * Use as the outer rule:
 * `@get:Rule val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)` with
 * `val standIn = StandInAppRule("13800138000")` and `val compose = createAndroidComposeRule<MainActivity>()`.
 *
 * In a test, [backend] gives: `lastCode(phone)`, `signIn(phone)`, `account(phone)` (its live
 * state), `inviteEnabled`, `resendSeconds`, `expireAccessTokens()`, `failPath(path, status, code,
 * message)`, `clearFailures()`, `settleWithdrawals()`, `requests()`; the seeded data is described
 * at the top of the files in stubs/com/seltarix/stub.
 *
 * Compose's test dispatcher resumes a screen's coroutine on whichever thread wakes it, so while
 * the rule is active the app's OkHttp replies are handed to the main looper: a screen then
 * resumes on the main thread, as under the app's own dispatcher, not on an OkHttp thread.
 */
class StandInAppRule(val signedInPhone: String? = null, private val inviteEnabled: Boolean = true) : ExternalResource() {
    lateinit var backend: StandInBackend
        private set

    /** The session written for [signedInPhone], or null. */
    var session: StandInBackend.Tokens? = null
        private set

    /**
     * HttpApiClient's private client is read as a static field (get(null)), so a rename breaks
     * every test at setup.
     */
    private val okHttpDispatcher =
        (HttpApiClient::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient).dispatcher
    /**
     * The private field behind Dispatcher.executorService; setting it swaps the executor OkHttp
     * uses for enqueued calls.
     */
    private val okHttpExecutor = Dispatcher::class.java.getDeclaredField("executorServiceOrNull").apply { isAccessible = true }

    /** Runs each call on the app's own executor, with its callback posted to the main looper. */
    private class MainThreadReplies(val executor: ExecutorService) : AbstractExecutorService() {
        private val main = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            // Each command must carry a responseCallback field, as OkHttp's async calls do; any
            // other runnable throws here.
            val field = command.javaClass.getDeclaredField("responseCallback").apply { isAccessible = true }
            val callback = field.get(command) as Callback
            // Only the callback moves to the main looper; the network work still runs on the
            // wrapped executor's threads.
            field.set(command, object : Callback {
                override fun onFailure(call: Call, e: IOException) { main.post { callback.onFailure(call, e) } }
                override fun onResponse(call: Call, response: Response) { main.post { callback.onResponse(call, response) } }
            })
            executor.execute(command)
        }

        override fun shutdown() = executor.shutdown()
        override fun shutdownNow(): List<Runnable> = executor.shutdownNow()
        override fun isShutdown() = executor.isShutdown
        override fun isTerminated() = executor.isTerminated
        override fun awaitTermination(timeout: Long, unit: TimeUnit) = executor.awaitTermination(timeout, unit)
    }

    override fun before() {
        // Installed before the activity exists, so its first requests already reply on main.
        // Reading executorService here also creates OkHttp's default executor if there was none.
        okHttpExecutor.set(okHttpDispatcher, MainThreadReplies(okHttpDispatcher.executorService))
        // Port 0 lets the system pick a free port; baseUrl then reports the real one.
        backend = StandInBackend(port = 0).start().also { it.inviteEnabled = inviteEnabled }
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("seltarix_api", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", backend.baseUrl).commit()
        // Cleared on every run, so no session leaks between tests, and without signedInPhone the
        // app starts signed out.
        val stored = context.getSharedPreferences("seltarix_session", Context.MODE_PRIVATE).edit().clear()
        signedInPhone?.let { phone ->
            val tokens = backend.signIn(phone)
            session = tokens
            stored.putString("token", tokens.token).putString("refresh_token", tokens.refreshToken)
                .putString("phone", tokens.phone)
        }
        // commit() writes synchronously, so the values are stored before the activity reads them.
        stored.commit()
    }

    override fun after() {
        // Restores the original executor. The cast fails if before() did not install the wrapper.
        okHttpExecutor.set(okHttpDispatcher, (okHttpDispatcher.executorService as MainThreadReplies).executor)
        backend.stop()
    }
}
