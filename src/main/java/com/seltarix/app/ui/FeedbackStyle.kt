/*
 * Holds shared constants for feedback toasts and dialogs: display durations in milliseconds,
 * colors as ARGB values, and dialog, button and text sizes.
 */
package com.seltarix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object FeedbackStyle {
    /**
     * Error toasts stay visible for 3,000 ms, which is 800 ms longer than the 2,200 ms success
     * toasts.
     */
    const val errorToastMillis = 3_000L
    const val successToastMillis = 2_200L
    /**
     * SeltarixFeedback holds a single toast, so a new one replaces the one showing.
     */
    const val maxVisibleToasts = 1

    val brand = Color(0xFFE11D48)
    val error = Color(0xFFB91C43)
    val success = Color(0xFF16803B)
    val errorBackground = Color(0xFFFFF1F2)
    val toastBackground = Color(0xFF29242A)

    val dialogWidth = 340.dp
    val safeMargin = 20.dp
    val dialogRadius = 18.dp
    val titleSize = 18.sp
    val bodySize = 14.sp
    val bodyLineHeight = 23.1.sp
    val buttonHeight = 44.dp
    val buttonRadius = 12.dp
    val buttonGap = 10.dp
    val inlineSize = 12.sp
}
