/*
 * Holds an agreement title, with an optional body and optional error message.
 */
package com.seltarix.app.auth

data class AuthAgreement(
    val title: String,
    val body: String? = null,
    val error: String? = null,
)
