/*
 * Turns an SmsSendState into SmsSendFeedback for one phone number. While the remaining seconds are
 * above zero, it recomputes the feedback about four times a second so the countdown stays current.
 */
package com.seltarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import com.seltarix.app.auth.SmsSendFeedback
import com.seltarix.app.auth.SmsSendState
import kotlinx.coroutines.delay

@Composable
internal fun smsSendFeedback(state: SmsSendState, phone: String): SmsSendFeedback {
    val entry = state.entry(phone)
    // Restart the countdown polling whenever the state, phone or entry changes.
    return key(state, phone, entry) {
        produceState(state.feedback(entry)) {
            // Polling stops once remainingSeconds reaches zero; if the first feedback is already
            // at zero, the loop never starts.
            while (value.remainingSeconds > 0) {
                delay(250)
                value = state.feedback(entry)
            }
        }.value
    }
}
