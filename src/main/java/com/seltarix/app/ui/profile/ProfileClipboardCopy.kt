/*
 * Copies a plain-text value to the Compose clipboard, then reports success through the feedback
 * helper.
 */
package com.seltarix.app.ui.profile

import android.content.ClipData

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import com.seltarix.app.ui.SeltarixFeedback

internal suspend fun copyToClipboard(
    clipboard: Clipboard,
    appName: String,
    value: String,
    feedback: SeltarixFeedback,
) {
    // appName serves only as the clip's label; value is the text that gets copied.
    val clip = ClipData.newPlainText(appName, value)
    val clipEntry = ClipEntry(clip)
    clipboard.setClipEntry(clipEntry)
    feedback.success("已复制")
}
