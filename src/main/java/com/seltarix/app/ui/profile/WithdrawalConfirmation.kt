/*
 * Holds a withdrawal amount and account, and permits a single submission.
 */
package com.seltarix.app.ui.profile

internal class WithdrawalConfirmation(
    val amountFen: Long,
    val account: PayoutAccount,
) {
    private var submitted = false

    /**
     * Returns true on the first call only; every later call returns false.
     */
    fun consume(): Boolean {
        if (submitted) return false
        submitted = true
        return true
    }
}
