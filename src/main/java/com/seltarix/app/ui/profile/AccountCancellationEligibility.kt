/*
 * Gives the result of a cancellation check: either eligible with a token, or blocked with a list
 * of reasons.
 */
package com.seltarix.app.ui.profile

sealed interface AccountCancellationEligibility {
    class Eligible(val token: String) : AccountCancellationEligibility
    class Blocked(val blockers: List<AccountCancellationBlocker>) : AccountCancellationEligibility
}
