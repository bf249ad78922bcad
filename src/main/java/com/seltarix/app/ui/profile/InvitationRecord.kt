/*
 * Holds one invitation entry: a nickname, a time label and whether it is effective.
 */
package com.seltarix.app.ui.profile

data class InvitationRecord(
    val nickname: String,
    val timeLabel: String,
    val effective: Boolean
)
