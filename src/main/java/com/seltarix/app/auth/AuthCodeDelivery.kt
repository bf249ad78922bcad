/*
 * Describes an issued code: its resend delay in seconds, length, and channel.
 */
package com.seltarix.app.auth

data class AuthCodeDelivery(
    val resendAfterSeconds: Int,
    val codeLength: Int,
    val channel: AuthCodeChannel,
)
