/*
 * Puts the promotion's copy text on the clipboard as a labeled plain-text clip, then shows a
 * success toast through the feedback holder.
 */
package com.seltarix.app.ui

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import com.seltarix.app.promotion.Promotion

internal suspend fun copyPromotionText(
    promotion: Promotion,
    clipboard: Clipboard,
    feedback: SeltarixFeedback,
) {
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("推广文案", promotion.copyText)))
    feedback.success("已复制推广文案")
}
