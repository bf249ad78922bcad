/*
 * Runs BackendViewModel under Robolectric against a live StandInBackend, counting the feature
 * requests it logs. settle idles the main looper in 20 ms steps until a condition holds or a time
 * limit passes, since replies arrive on other threads. The second test builds several view models
 * on the same application context to check that a session written by one is read back by the next.
 */
package com.seltarix.app.network

import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.seltarix.stub.StandInBackend
import kotlinx.coroutines.job
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackendViewModelTest {
    private val backend = StandInBackend(port = 0).start()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    private fun create() = BackendViewModel.create(backend.baseUrl.toHttpUrl(), context)

    private fun features() = backend.requests().count { it == "GET api/features" }

    /**
     * Returns quietly when time runs out, leaving the asserts that follow to report it; the
     * default done never holds, so settle(millis = 300) just pumps for 300 ms.
     */
    private fun settle(done: () -> Boolean = { false }, millis: Long = 5_000) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun inviteSwitchIsReloadedOnForegroundOnlyAfterAFailedLoad() {
        backend.failPath("/api/features", 503, "SERVICE_UNAVAILABLE", times = 1)
        val model = create()
        // The failed load has run to its end (no load left running), however slow the reply.
        settle({ features() == 1 && model.viewModelScope.coroutineContext.job.children.none() })
        assertEquals(1, features())
        assertFalse(model.inviteEnabled.value)

        // After a failed load, retryFeaturesIfNeeded loads again.
        model.retryFeaturesIfNeeded()
        settle({ model.inviteEnabled.value })
        assertTrue(model.inviteEnabled.value)

        backend.inviteEnabled = false
        model.retryFeaturesIfNeeded()
        // After a successful load a retry sends nothing: 300 ms pass and the count stays 2.
        settle(millis = 300)
        assertEquals(2, features())
        // refreshFeatures reloads even after success, picking up the new false.
        model.refreshFeatures()
        settle({ !model.inviteEnabled.value })
        assertFalse(model.inviteEnabled.value)
    }

    @Test
    fun sessionSurvivesARestartUntilCleared() {
        create().session.set("access", "refresh", "13800138000")
        // A new instance reads back what the first one stored.
        val restored = create().session.current()!!
        assertEquals("access" to "refresh", restored.token to restored.refreshToken)
        assertEquals("13800138000", restored.phone)
        create().session.clear()
        assertNull(create().session.current())
    }
}
