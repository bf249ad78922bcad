/*
 * Verification outcome: signed in with tokens, or a token for registration.
 */
package com.seltarix.app.auth

sealed interface AuthVerification {
    class SignedIn(
        val phone: String,
        val token: String,
        val refreshToken: String?
    ) : AuthVerification

    class RegistrationRequired(val token: String) : AuthVerification
}
