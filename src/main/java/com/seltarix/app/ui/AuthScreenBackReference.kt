/*
 * Adapts AuthViewModel.back into a no-argument function, forwarding each invocation.
 */
package com.seltarix.app.ui

import com.seltarix.app.auth.AuthViewModel

internal class AuthScreenBackReference(
    private val auth: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        auth.back()
    }
}
