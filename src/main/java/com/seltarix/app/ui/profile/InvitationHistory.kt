/*
 * Holds the total and effective invitation counts together with the individual invitation records.
 */
package com.seltarix.app.ui.profile

data class InvitationHistory(
    val total: Int,
    val effective: Int,
    val records: List<InvitationRecord>
)
