/*
 * Turns a failed GET read's exception into a page-level failure and passes it to the
 * PageReadFailureHandler found in the calling coroutine context. Other methods, a missing handler,
 * cancellation and session or account codes show nothing.
 */
package com.seltarix.app.network

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** The page-level failure a GET read shows. */
enum class PageLoadFailure { Network, Unavailable, Maintenance, Forbidden, Missing }

suspend fun reportPageLoadFailure(method: String, error: Exception) {
    if (method != "GET") return
    val handler = coroutineContext[PageReadFailureHandler] ?: return
    // Throws if the coroutine was cancelled, so a page that is going away never gets a failure
    // callback.
    coroutineContext.ensureActive()
    pageLoadFailure(error)?.let(handler.show)
}

fun pageLoadFailure(error: Exception) = when {
    error is CancellationException -> null
    error is ApiException -> when (error.code) {
        "NOT_FOUND", "PAGE_NOT_FOUND" -> PageLoadFailure.Missing
        "PERMISSION_DENIED" -> PageLoadFailure.Forbidden
        "SESSION_EXPIRED", "AUTH_REQUIRED", "SESSION_REPLACED",
        "ACCOUNT_DISABLED", "ACCOUNT_RESTRICTED" -> null
        "NETWORK_ERROR" -> PageLoadFailure.Network
        "SYSTEM_MAINTENANCE" -> PageLoadFailure.Maintenance
        "SERVICE_UNAVAILABLE" -> PageLoadFailure.Unavailable
        else -> when (error.status) {
            // Unlisted codes fall back to HTTP status: status 503 gives Unavailable, while 400
            // gives null.
            403 -> PageLoadFailure.Forbidden
            404 -> PageLoadFailure.Missing
            in 500..599 -> PageLoadFailure.Unavailable
            else -> null
        }
    }
    error is IOException -> PageLoadFailure.Network
    else -> null
}
