/*
 * Groups a support title, hours, message text and FAQ articles.
 */
package com.seltarix.app.ui.profile

internal data class SupportDetails(
    val title: String,
    val hours: String,
    val message: String,
    val faq: List<ProfileArticle>,
)
