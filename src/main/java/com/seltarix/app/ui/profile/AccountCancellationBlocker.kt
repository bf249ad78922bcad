/*
 * Describes one thing blocking account cancellation, with a type, a title and a message.
 */
package com.seltarix.app.ui.profile

data class AccountCancellationBlocker(
    val type: String,
    val title: String,
    val message: String
)
