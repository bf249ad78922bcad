package com.seltarix.app.testing

import android.content.Context
import com.seltarix.stub.StandInBackend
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
 */
class StandInAppRule(val signedInPhone: String? = null, private val inviteEnabled: Boolean = true) : ExternalResource() {
    lateinit var backend: StandInBackend
        private set

    /** The session written for [signedInPhone], or null. */
    var session: StandInBackend.Tokens? = null
        private set

    override fun before() {
        backend = StandInBackend(port = 0).start().also { it.inviteEnabled = inviteEnabled }
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("seltarix_api", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", backend.baseUrl).commit()
        val stored = context.getSharedPreferences("seltarix_session", Context.MODE_PRIVATE).edit().clear()
        signedInPhone?.let { phone ->
            val tokens = backend.signIn(phone)
            session = tokens
            stored.putString("token", tokens.token).putString("refresh_token", tokens.refreshToken)
                .putString("phone", tokens.phone)
        }
        stored.commit()
    }

    override fun after() {
        backend.stop()
    }
}
