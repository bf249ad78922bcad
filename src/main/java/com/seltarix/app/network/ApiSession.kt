package com.seltarix.app.network

import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.sync.Mutex

/**
 * The signed-in session. Every sign-in, sign-out or invalidation starts a new generation, so
 * requests begun under an older one are dropped. Without preferences nothing is persisted.
 */
class ApiSession(private val preferences: SharedPreferences? = null) {
    /**
     * One attempt is shared by every request of a generation until a refresh fails. failure is
     * written under the session lock but read without it, hence volatile.
     */
    class RefreshAttempt {
        @Volatile
        var failure: Throwable? = null
            internal set
    }

    /**
     * A snapshot taken under the lock, so a request can later tell whether the session moved on
     * since it started.
     */
    class RequestSession(
        val generation: Long,
        val credentials: SessionCredentials?,
        val refreshAttempt: RefreshAttempt,
    )

    /**
     * Restored only when a token was saved; the refresh token and phone may still be null.
     */
    private var credentials: SessionCredentials? = preferences?.getString(TokenKey, null)?.let { token ->
        SessionCredentials(token, preferences.getString(RefreshTokenKey, null), preferences.getString(PhoneKey, null))
    }
    private var generation = 0L
    private var refreshAttempt = RefreshAttempt()
    private val tokenState = MutableStateFlow(credentials?.token)
    private val invalidatedState = MutableStateFlow<SessionFailure?>(null)
    val token: StateFlow<String?> = tokenState.asStateFlow()
    val invalidated: StateFlow<SessionFailure?> = invalidatedState.asStateFlow()

    /** Serialises token refreshes, so one refresh token is spent once at a time. */
    val refreshLock = Mutex()

    /**
     * The failure is taken and reset to null in one atomic step, so each one is handed out at most
     * once.
     */
    fun consumeInvalidation(): SessionFailure? = invalidatedState.getAndUpdate { null }

    @Synchronized
    fun current(): SessionCredentials? = credentials

    @Synchronized
    fun set(token: String, refreshToken: String?, phone: String) {
        // A new sign-in supersedes a failure nobody has shown yet.
        invalidatedState.value = null
        replace(SessionCredentials(token, refreshToken, phone))
    }

    /** Keeps the generation: the same session now belongs to another phone number. */
    @Synchronized
    fun updatePhone(phone: String) {
        val current = credentials ?: return
        store(SessionCredentials(current.token, current.refreshToken, phone))
    }

    @Synchronized
    fun clear() = replace(null)

    @Synchronized
    fun requestSession() = RequestSession(generation, credentials, refreshAttempt)

    /** Throws a CancellationException, so a stale request ends quietly wherever it is caught. */
    @Synchronized
    fun ensureCurrent(generation: Long) {
        if (generation != this.generation) throw CancellationException("会话已变更")
    }

    @Synchronized
    fun invalidate(generation: Long, failure: SessionFailure) {
        if (generation != this.generation) return
        replace(null)
        invalidatedState.value = failure
    }

    /**
     * Swaps the access token of the same session, keeping its refresh token and its generation;
     * null when the session changed meanwhile.
     */
    @Synchronized
    fun replaceAccessIfCurrent(
        scope: RequestSession,
        current: SessionCredentials,
        token: String,
        phone: String,
    ): SessionCredentials? {
        val live = credentials
        // Any difference means another sign-in, sign-out or refresh got there first. The new token
        // is then dropped rather than overwriting the newer session.
        if (scope.generation != generation || live == null || live.token != current.token ||
            live.refreshToken != current.refreshToken
        ) return null
        return SessionCredentials(token, live.refreshToken, phone).also(::store)
    }

    /**
     * Requests that share the failed attempt fail fast with its error; requests started afterwards
     * get a fresh attempt.
     */
    @Synchronized
    fun failRefresh(attempt: RefreshAttempt, error: Exception) {
        attempt.failure = error
        // Only the live attempt is replaced, so a late failure of an older attempt leaves the
        // current one alone.
        if (attempt === refreshAttempt) refreshAttempt = RefreshAttempt()
    }

    private fun replace(next: SessionCredentials?) {
        // The generation moves before the credentials change, so ensureCurrent rejects every
        // request begun under the old ones.
        generation++
        refreshAttempt = RefreshAttempt()
        store(next)
    }

    private fun store(next: SessionCredentials?) {
        credentials = next
        preferences?.edit {
            if (next == null) {
                remove(TokenKey).remove(RefreshTokenKey).remove(PhoneKey)
            } else {
                putString(TokenKey, next.token).putString(RefreshTokenKey, next.refreshToken).putString(PhoneKey, next.phone)
            }
        }
        // Published last, once memory and preferences already hold the new value.
        tokenState.value = next?.token
    }

    private companion object {
        const val TokenKey = "token"
        const val RefreshTokenKey = "refresh_token"
        const val PhoneKey = "phone"
    }
}
