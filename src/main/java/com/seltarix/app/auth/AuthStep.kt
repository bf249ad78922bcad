/*
 * Orders the sign-in screens: phone entry, code entry, then registration.
 */
package com.seltarix.app.auth

enum class AuthStep {
    Phone,
    Code,
    Register
}
