package com.seltarix.app.ui

import com.seltarix.app.auth.AuthViewModel

/**
 * Passes each invite code string unchanged to AuthViewModel.updateInviteCode.
 */
internal class AuthScreenUpdateInviteCodeReference(
    private val receiver: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        receiver.updateInviteCode(p0)
    }
}
