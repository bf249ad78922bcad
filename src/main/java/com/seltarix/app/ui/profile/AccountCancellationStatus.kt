/*
 * Lists the two account cancellation states, Pending and Completed.
 */
package com.seltarix.app.ui.profile

enum class AccountCancellationStatus {
    Pending,
    Completed
}
