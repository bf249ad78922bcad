/*
 * Pairs one reward amount with its time label string.
 */
package com.seltarix.app.ui.profile

internal data class RewardRecord(
    val amountFen: Long,
    val timeLabel: String,
)
