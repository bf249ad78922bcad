/*
 * Wraps an AuthViewModel as a no-argument function calling resendCode per invoke.
 */
package com.seltarix.app.ui

import com.seltarix.app.auth.AuthViewModel

internal class AuthScreenResendCodeReference(
    private val auth: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        auth.resendCode()
    }
}
