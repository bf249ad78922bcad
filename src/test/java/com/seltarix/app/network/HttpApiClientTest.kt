/*
 * Checks HttpApiClient's authenticated requests against a live StandInBackend, with the test and
 * the client sharing one ApiSession. signIn creates backend tokens and copies them into the
 * session. expireAccessTokens, failPath and a second backend sign-in then drive the client's
 * refresh, replay and sign-out paths. Those paths are verified by counting logged requests and
 * inspecting the session.
 */
package com.seltarix.app.network

import com.seltarix.stub.StandInBackend
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class HttpApiClientTest {
    private val backend = StandInBackend(port = 0).start()
    private val session = ApiSession()
    private val api = HttpApiClient(backend.baseUrl.toHttpUrl(), session)
    private val phone = "13800138000"

    @After
    fun stop() = backend.stop()

    private fun signIn() = backend.signIn(phone).also { session.set(it.token, it.refreshToken, it.phone) }

    private fun count(request: String) = backend.requests().count { it == request }

    /**
     * Returns the ApiException a request throws; any other exception propagates, and a success
     * fails the test.
     */
    private fun requestError(path: String, method: String = "GET", body: JSONObject? = null): ApiException = try {
        runBlocking { api.request(path, method, body = body, authenticated = true) }
        throw AssertionError("$method $path succeeded")
    } catch (error: ApiException) {
        error
    }

    @Test
    fun expiredAccessIsRefreshedSilentlyAndOnlyGetIsReplayed() = runBlocking {
        val tokens = signIn()
        val generation = session.requestSession().generation
        backend.expireAccessTokens()
        // One expired GET costs two session reads and one refresh: the first read is rejected, the
        // token renewed, then the GET replayed.
        assertEquals(phone, api.request("/api/auth/session", authenticated = true).getString("phone"))
        assertEquals(2, count("GET api/auth/session"))
        assertEquals(1, count("POST api/auth/refresh"))
        // New access token, same refresh token, unchanged generation.
        assertNotEquals(tokens.token, session.current()?.token)
        assertEquals(tokens.refreshToken, session.current()?.refreshToken)
        session.ensureCurrent(generation)

        backend.expireAccessTokens()
        val settings = JSONObject().put("notificationEnabled", false)
        // A PATCH is not replayed after the refresh: the client answers 409
        // SESSION_REFRESHED_RETRY_REQUIRED and the server saw one PATCH.
        val error = requestError("/api/profile/settings", "PATCH", settings)
        assertEquals(409, error.status)
        assertEquals("SESSION_REFRESHED_RETRY_REQUIRED", error.code)
        assertEquals(1, count("PATCH api/profile/settings"))
        // The session stays signed in with the renewed token, so the user's resubmit goes through.
        api.request("/api/profile/settings", "PATCH", body = settings, authenticated = true)
        session.ensureCurrent(generation)
    }

    @Test
    fun replacedSessionAndFailedRefreshInvalidateTheSession() {
        signIn()
        // A second backend sign-in for the same phone replaces the client's session.
        backend.signIn(phone)
        assertEquals("SESSION_REPLACED", requestError("/api/auth/session").code)
        // A replaced session is not refreshed; it is cleared and Replaced is recorded.
        assertEquals(0, count("POST api/auth/refresh"))
        assertNull(session.current())
        assertEquals(SessionFailure.Replaced, session.consumeInvalidation())

        signIn()
        backend.expireAccessTokens()
        backend.failPath("/api/auth/refresh", 401, "SESSION_EXPIRED", "登录已过期，请重新登录。")
        // The refresh failure's message reaches the caller, and the session is cleared as Expired.
        assertEquals("登录已过期，请重新登录。", requestError("/api/auth/session").message)
        assertNull(session.current())
        assertEquals(SessionFailure.Expired, session.consumeInvalidation())
        try {
            // With no session left, the client throws AUTH_REQUIRED.
            runBlocking { api.request("/api/auth/session", authenticated = true) }
            fail("signed-out request was sent")
        } catch (error: ApiException) {
            assertEquals("AUTH_REQUIRED", error.code)
        }
    }
}
