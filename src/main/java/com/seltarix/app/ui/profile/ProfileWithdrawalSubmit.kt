/*
 * Submits a confirmed withdrawal, then either opens the records page or routes the reported
 * failure into the dialog or the page-level error.
 */
package com.seltarix.app.ui.profile

import androidx.compose.runtime.MutableState

internal suspend fun submitWithdrawalAndNavigate(
    state: ProfileState,
    confirmation: WithdrawalConfirmation,
    onNavigate: (ProfilePage) -> Unit,
    amountFen: Long,
    account: PayoutAccount,
    withdrawalToConfirm: MutableState<WithdrawalConfirmation?>,
    withdrawalDialogError: MutableState<String?>,
    withdrawalError: MutableState<String?>,
) {
    // The callback fills this, so the failure can be routed after submitWithdrawal returns.
    var failure: String? = null
    val submitted = state.submitWithdrawal(confirmation) { failure = it }
    when {
        submitted -> {
            withdrawalToConfirm.value = null
            onNavigate(ProfilePage.WithdrawalRecords)
        }

        // If the submission neither succeeds nor reports a message, no branch runs and every
        // state, including the dialog, is left unchanged.
        failure != null -> {
            // Retryable failures keep the confirmation dialog open with the error shown inside it
            if (state.canRetryWithdrawalInDialog(confirmation)) {
                withdrawalDialogError.value = failure
                withdrawalToConfirm.value = WithdrawalConfirmation(amountFen, account)
            } else {
                withdrawalError.value = failure
                withdrawalToConfirm.value = null
            }
        }
    }
}
