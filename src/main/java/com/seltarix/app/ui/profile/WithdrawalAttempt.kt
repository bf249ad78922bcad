/*
 * Describes one withdrawal by its amount, payout account and key string.
 */
package com.seltarix.app.ui.profile

internal data class WithdrawalAttempt(
    val amountFen: Long,
    val account: PayoutAccount,
    val key: String,
)
