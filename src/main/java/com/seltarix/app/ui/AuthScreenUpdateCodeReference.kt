package com.seltarix.app.ui

import com.seltarix.app.auth.AuthViewModel

/**
 * Passes each entered code string unchanged to AuthViewModel.updateCode.
 */
internal class AuthScreenUpdateCodeReference(
    private val receiver: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        receiver.updateCode(p0)
    }
}
