/*
 * Copies the order's number to the clipboard as labeled plain text, then shows a success message.
 */
package com.seltarix.app.ui.orders

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import com.seltarix.app.orders.OrderRecord
import com.seltarix.app.ui.SeltarixFeedback

internal suspend fun copyOrderNumber(
    clipboard: Clipboard,
    order: OrderRecord,
    feedback: SeltarixFeedback,
) {
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(ORDER_NUMBER_LABEL, order.number)))
    // Runs only after setClipEntry returns, so the message follows the copy.
    feedback.success("已复制订单编号")
}

private const val ORDER_NUMBER_LABEL: String = "订单编号"
