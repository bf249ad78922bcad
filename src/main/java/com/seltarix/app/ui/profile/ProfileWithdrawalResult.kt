/*
 * Checks a withdrawal's result, storing any reported error in withdrawalError, and opens the
 * withdrawal records page only on success.
 */
package com.seltarix.app.ui.profile

import androidx.compose.runtime.MutableState

internal suspend fun checkWithdrawalAndNavigate(
    state: ProfileState,
    onNavigate: (ProfilePage) -> Unit,
    withdrawalError: MutableState<String?>,
) {
    val succeeded = state.checkWithdrawalResult { withdrawalError.value = it }
    if (succeeded) onNavigate(ProfilePage.WithdrawalRecords)
}
