/*
 * Wraps an AuthViewModel as a String consumer, passing each value to updateCode unchanged.
 */
package com.seltarix.app.ui

import com.seltarix.app.auth.AuthViewModel

internal class AuthScreenUpdateCodeReference(
    private val auth: AuthViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        auth.updateCode(value)
    }
}
