/*
 * Pairs a masked phone with a list of security actions and a message string.
 */
package com.seltarix.app.ui.profile

data class MemberSecurity(
    val maskedPhone: String,
    val actions: List<MemberSecurityAction>,
    val actionMessage: String
)
