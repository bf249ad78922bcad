package com.seltarix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object FeedbackStyle {
    /**
     * Errors stay 800 ms longer than successes, 3000 against 2200.
     */
    const val ErrorDurationMillis = 3_000L
    const val SuccessDurationMillis = 2_200L

    val Brand = Color(0xFFE11D48)
    val Error = Color(0xFFB91C43)
    val Success = Color(0xFF16803B)
    val ErrorBackground = Color(0xFFFFF1F2)
    val ToastBackground = Color(0xFF29242A)

    val DialogWidth = 340.dp
    val SafeMargin = 20.dp
    val DialogRadius = 18.dp
    val TitleSize = 18.sp
    val BodySize = 14.sp
    val BodyLineHeight = 23.1.sp
    val ButtonHeight = 44.dp
    val ButtonRadius = 12.dp
    val ButtonGap = 10.dp
    val InlineSize = 12.sp
}
