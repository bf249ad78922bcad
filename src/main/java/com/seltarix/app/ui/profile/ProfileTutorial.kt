/*
 * Holds one tutorial entry's title, subtitle and body text as plain values.
 */
package com.seltarix.app.ui.profile

data class ProfileTutorial(val title: String, val subtitle: String, val text: String)
