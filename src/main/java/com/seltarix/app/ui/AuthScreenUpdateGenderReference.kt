/*
 * Wraps an AuthViewModel as a UserGender consumer, forwarding each invoked value to updateGender
 * unchanged.
 */
package com.seltarix.app.ui

import com.seltarix.app.UserGender
import com.seltarix.app.auth.AuthViewModel

internal class AuthScreenUpdateGenderReference(
    private val auth: AuthViewModel,
) : (UserGender) -> Unit {
    override fun invoke(value: UserGender) {
        auth.updateGender(value)
    }
}
