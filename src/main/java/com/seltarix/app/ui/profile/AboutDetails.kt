/*
 * Holds the data for an about page: a name, a tagline and a list of articles.
 */
package com.seltarix.app.ui.profile

data class AboutDetails(
    val name: String,
    val tagline: String,
    val documents: List<ProfileArticle>
)
