package com.seltarix.app.ui

import com.seltarix.app.auth.AuthViewModel

/**
 * Zero-argument callback that asks the bound view model to resend.
 */
internal class AuthScreenResendCodeReference(
    private val receiver: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.resendCode()
    }
}
