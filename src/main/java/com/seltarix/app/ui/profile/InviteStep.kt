/*
 * Holds one invite step as a title and a description.
 */
package com.seltarix.app.ui.profile

data class InviteStep(
    val title: String,
    val description: String
)
