/*
 * One labelled profile metric value, with an optional click handler.
 */
package com.seltarix.app.ui.profile

internal data class ProfileMetricItem(
    val label: String,
    val value: String,
    val onClick: (() -> Unit)? = null
)
