/*
 * Saves the payout account for the account's method using the current text input. Any error
 * message goes into errorState, and onSaved runs only when the save succeeds.
 */
package com.seltarix.app.ui.profile

import androidx.compose.runtime.MutableState

internal class ProfilePayoutSaveJob(
    private val state: ProfileState,
    private val account: PayoutAccount,
    private val onSaved: () -> Unit,
    private val inputState: MutableState<String>,
    private val errorState: MutableState<String>,
) {
    suspend operator fun invoke() {
        val method = account.method
        // The input is read once at call time, so later edits don't change this save.
        val input = inputState.value
        val saved = state.savePayoutAccount(
            method = method,
            input = input,
            reportError = { message -> errorState.value = message }
        )
        if (saved) onSaved()
    }
}
