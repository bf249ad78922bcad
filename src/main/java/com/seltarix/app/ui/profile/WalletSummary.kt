/*
 * Holds wallet amounts, where three balances may be null but the minimum withdrawal is always set.
 */
package com.seltarix.app.ui.profile

internal data class WalletSummary(
    val totalIncomeFen: Long?,
    val pendingIncomeFen: Long?,
    val availableFen: Long?,
    val minimumWithdrawalFen: Long,
)
