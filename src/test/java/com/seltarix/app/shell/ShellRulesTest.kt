/*
 * Calls the shell's afterAuth and goBack directly with plain state holders, checking where
 * navigation lands after sign-in and after leaving the sign-in page. The ApiClient throws on every
 * request, so any network call on these paths fails the test. backStack starts as Home then Auth
 * with the invite page pending, and finish builds a signed-in AuthViewModel with the invite switch
 * set for each call. Main is swapped for an UnconfinedTestDispatcher, so coroutines launched on
 * Main run at once inside each call.
 */
package com.seltarix.app.shell

import androidx.compose.runtime.mutableStateOf
import com.seltarix.app.auth.AuthTarget
import com.seltarix.app.auth.AuthViewModel
import com.seltarix.app.network.ApiClient
import com.seltarix.app.network.ApiSession
import com.seltarix.app.ui.Destination
import com.seltarix.app.ui.afterAuth
import com.seltarix.app.ui.goBack
import com.seltarix.app.ui.profile.ProfilePage
import com.seltarix.app.ui.profile.ProfileViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class ShellRulesTest {
    /**
     * Every request throws with its path, so a test that reaches the network fails and names the
     * endpoint.
     */
    private val api = object : ApiClient {
        override suspend fun request(
            path: String, method: String, query: Map<String, String>, body: JSONObject?,
            authenticated: Boolean, headers: Map<String, String>,
        ): JSONObject = error("no request expected: $path")
    }
    private val profile = ProfileViewModel(api)
    private val backStack = mutableStateOf(arrayListOf<Destination>(Destination.Home, Destination.Auth))
    private val pending = mutableStateOf<Destination>(Destination.Profile(ProfilePage.Invite))

    @Before fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun tearDown() = Dispatchers.resetMain()

    /**
     * The session holds a token, a refresh token and a phone, so the view model starts signed in.
     */
    private fun signedIn() = AuthViewModel(api, ApiSession().apply { set("token", "refresh", "13800138000") })

    private fun finish(target: AuthTarget, inviteEnabled: Boolean, onResolve: () -> Unit = {}) = afterAuth(
        onRefreshFeatures = {}, onResolve = onResolve, pendingDestination = pending, profile = profile,
        backStack = backStack, auth = signedIn(), latestInviteEnabled = mutableStateOf(inviteEnabled),
        debugAvailable = false, target = target,
    )

    @Test
    fun pendingPageOpensAfterSignInOnlyWhileItIsAvailable() {
        // With invites switched off, the pending invite page is dropped: Auth is popped to leave
        // only Home, and the pending destination resets to Home.
        finish(AuthTarget.Destination, inviteEnabled = false)
        assertEquals(listOf(Destination.Home), backStack.value)
        assertEquals(Destination.Home, pending.value)

        backStack.value = arrayListOf(Destination.Home, Destination.Auth)
        pending.value = Destination.Profile(ProfilePage.Invite)
        // From the same start with invites on, Auth is replaced by the pending invite page.
        finish(AuthTarget.Destination, inviteEnabled = true)
        assertEquals(listOf(Destination.Home, Destination.Profile(ProfilePage.Invite)), backStack.value)
    }

    @Test
    fun parseTargetResumesTheResolve() {
        var resolved = false
        // A Parse target calls onResolve to resume the interrupted resolve and still pops Auth.
        finish(AuthTarget.Parse, inviteEnabled = true) { resolved = true }
        assertTrue(resolved)
        assertEquals(listOf(Destination.Home), backStack.value)
    }

    @Test
    fun leavingSignInDropsItsFlowAndThePendingPage() {
        // A signed-out flow is started for Orders with a phone typed in; going back must clear the
        // flow, reset pending to Home and pop Auth.
        val auth = AuthViewModel(api, ApiSession())
        auth.start(AuthTarget.Orders)
        auth.updatePhone("13800138000")
        goBack(auth, profile, pending, backStack)
        assertNull(auth.flow)
        assertEquals(Destination.Home, pending.value)
        assertEquals(listOf(Destination.Home), backStack.value)
    }
}
