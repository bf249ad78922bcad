package com.seltarix.app.ui

import com.seltarix.app.auth.AuthViewModel

/**
 * Passes each nickname string unchanged to AuthViewModel.updateNickname.
 */
internal class AuthScreenUpdateNicknameReference(
    private val receiver: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        receiver.updateNickname(p0)
    }
}
