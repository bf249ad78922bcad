package com.seltarix.app.ui

import com.seltarix.app.auth.AuthViewModel

/**
 * Zero-argument callback that forwards a back action to the bound view model.
 */
internal class AuthScreenBackReference(
    private val receiver: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.back()
    }
}
