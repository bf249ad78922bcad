/*
 * Runs one suspend action at a time and exposes a Compose-observable running flag. Failures are
 * reported through a callback as a message, not thrown, and cancellation still propagates.
 */
package com.seltarix.app.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.seltarix.app.network.apiErrorMessage
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ProfileAction {
    var running by mutableStateOf(false)
        private set

    suspend fun run(
        reportError: (String) -> Unit,
        action: suspend () -> Unit
    ): Boolean {
        // A call made while another action is running returns false without invoking its action.
        if (running) return false
        running = true
        return try {
            action()
            true
        } catch (error: Exception) {
            // A cancelled coroutine rethrows here instead of reporting the error.
            currentCoroutineContext().ensureActive()
            reportError(apiErrorMessage(error))
            false
        } finally {
            // The reset sits in finally, so the flag clears after success, a reported failure or
            // cancellation.
            running = false
        }
    }
}
