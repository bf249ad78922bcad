package com.seltarix.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Minimum width for the SMS code row at font scale 1; callers pass it to fitsSingleRow.
 */
val smsCodeMinRowWidth = 240.dp

/** Whether [minimumWidth], scaled up by the font scale (never below 1), fits into [availableWidth]. */
fun fitsSingleRow(
    availableWidth: Dp,
    minimumWidth: Dp,
    fontScale: Float,
): Boolean = availableWidth >= minimumWidth * fontScale.coerceAtLeast(1f)
