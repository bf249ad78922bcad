/*
 * One profile message as read by readMessages; all fields are required.
 */
package com.seltarix.app.ui.profile

data class ProfileMessage(
    val title: String,
    val detail: String,
    val timeLabel: String
)
