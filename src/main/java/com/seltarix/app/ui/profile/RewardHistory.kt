/*
 * Holds reward totals split into pending and paid amounts, plus individual records.
 */
package com.seltarix.app.ui.profile

internal data class RewardHistory(
    val totalFen: Long,
    val pendingFen: Long,
    val paidFen: Long,
    val records: List<RewardRecord>,
)
