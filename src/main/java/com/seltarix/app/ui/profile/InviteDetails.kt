/*
 * Holds the invite page data: the invite code, share text, steps and rules text.
 */
package com.seltarix.app.ui.profile

data class InviteDetails(
    val code: String,
    val shareText: String,
    val steps: List<InviteStep>,
    val rules: String
)
