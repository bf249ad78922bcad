/*
 * Carries an SMS challenge, its resend delay in seconds and a local-delivery flag.
 */
package com.seltarix.app.ui.profile

internal class SecuritySmsDelivery(
    val challenge: String,
    val resendAfterSeconds: Int,
    val isLocalCodeDelivery: Boolean,
)
