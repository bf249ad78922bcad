/*
 * Holds one withdrawal entry; method, maskedAccount and completedTimeLabel default to null when
 * absent.
 */
package com.seltarix.app.ui.profile

data class WithdrawalRecord(
    val id: String,
    val amountFen: Long,
    val status: WithdrawalStatus,
    val timeLabel: String,
    val method: PayoutMethod? = null,
    val maskedAccount: String? = null,
    val completedTimeLabel: String? = null,
)
