package com.seltarix.app.ui

import com.seltarix.app.UserGender
import com.seltarix.app.auth.AuthViewModel

/**
 * Passes the chosen UserGender unchanged to AuthViewModel.updateGender.
 */
internal class AuthScreenUpdateGenderReference(
    private val receiver: AuthViewModel,
) : (UserGender) -> Unit {
    override fun invoke(p0: UserGender) {
        receiver.updateGender(p0)
    }
}
