/*
 * Asks the security flow to confirm, sending errors to the feedback and passing on the callbacks
 * for a completed phone change or an account cancellation.
 */
package com.seltarix.app.ui.profile

import com.seltarix.app.ui.SeltarixFeedback

internal suspend fun confirmAction(
    state: SecurityFlowState,
    feedback: SeltarixFeedback,
    onPhoneChanged: (PhoneChangeReceipt) -> Unit,
    onAccountCancelled: () -> Unit
) {
    state.confirm(ConfirmErrorRef(feedback), onPhoneChanged, onAccountCancelled)
}
