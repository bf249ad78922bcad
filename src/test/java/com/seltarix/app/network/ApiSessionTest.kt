/*
 * Tests ApiSession's generation rules without any network. Each set or clear ends the previous
 * generation. requestSession captures the current generation together with a refresh attempt, and
 * ensureCurrent throws CancellationException once that generation has ended. Invalidation and
 * token swaps act only when the caller's generation or token still matches, and a recorded
 * invalidation is handed out once by consumeInvalidation.
 */
package com.seltarix.app.network

import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ApiSessionTest {
    private val session = ApiSession()

    /**
     * Passes only if ensureCurrent throws; returning normally means the generation is still live,
     * and the test fails.
     */
    private fun assertStale(generation: Long) {
        try {
            session.ensureCurrent(generation)
            throw AssertionError("generation $generation still current")
        } catch (expected: CancellationException) {
        }
    }

    @Test
    fun invalidateActsOnlyOnTheCurrentGenerationAndIsConsumedOnce() {
        session.set("a1", "r1", "13800138000")
        val old = session.requestSession()
        session.set("a2", "r2", "13800138000")
        assertStale(old.generation)
        // Tagged with the stale generation, the invalidation is ignored: the a2 session remains
        // and nothing is recorded.
        session.invalidate(old.generation, SessionFailure.Replaced)
        assertEquals("a2", session.current()?.token)
        assertNull(session.invalidated.value)

        // Tagged with the live generation, it signs out and records Expired.
        session.invalidate(session.requestSession().generation, SessionFailure.Expired)
        assertNull(session.current())
        assertNull(session.token.value)
        assertEquals(SessionFailure.Expired, session.consumeInvalidation())
        // The failure is consumed, so a second read returns null.
        assertNull(session.consumeInvalidation())
    }

    @Test
    fun refreshSwapsTheAccessTokenWithinTheGenerationOnly() {
        session.set("a1", "r1", "13800138000")
        val scope = session.requestSession()
        val current = session.current()!!
        // Swaps only the access token; the refresh token r1 carries over.
        val renewed = session.replaceAccessIfCurrent(scope, current, "a2", "13800138000")!!
        assertEquals("r1", renewed.refreshToken)
        assertEquals("a2", session.token.value)
        // A token swap stays within the generation, so the scope is still current.
        session.ensureCurrent(scope.generation)
        // A second swap from the same read finds the token already replaced.
        assertNull(session.replaceAccessIfCurrent(scope, current, "a3", "13800138000"))
        session.clear()
        assertStale(scope.generation)
        // After clear, even the renewed token from this scope can no longer be swapped.
        assertNull(session.replaceAccessIfCurrent(scope, renewed, "a4", "13800138000"))
    }

    @Test
    fun aFailedRefreshFailsItsScopesFastAndLaterRequestsTryAgain() {
        session.set("a1", "r1", "13800138000")
        val first = session.requestSession()
        val concurrent = session.requestSession()
        // Scopes taken before any refresh fails share one attempt object.
        assertSame(first.refreshAttempt, concurrent.refreshAttempt)
        val error = java.io.IOException("down")
        session.failRefresh(first.refreshAttempt, error)
        // Failing the attempt records the error on the shared object, so every scope holding it
        // sees the same failure.
        assertSame(error, concurrent.refreshAttempt.failure)
        val later = session.requestSession()
        // A scope taken after the failure gets a fresh attempt with no failure, while the
        // generation stays the same.
        assertNotSame(first.refreshAttempt, later.refreshAttempt)
        assertNull(later.refreshAttempt.failure)
        assertEquals(first.generation, later.generation)
    }
}
