/*
 * selected returns the first account whose method matches; if none matches, it throws
 * NoSuchElementException.
 */
package com.seltarix.app.ui.profile

data class PayoutAccounts(val method: PayoutMethod, val accounts: List<PayoutAccount>) {
    val selected: PayoutAccount get() = accounts.first { it.method == method }
}
