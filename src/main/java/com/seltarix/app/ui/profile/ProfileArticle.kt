package com.seltarix.app.ui.profile

/**
 * A titled text shown on the support, help and about pages.
 */
data class ProfileArticle(val title: String, val body: String)
