/*
 * Holds ready-made composable lambdas for screen states: a spinner while loading, a ban glyph on
 * failure, and back glyphs. Each one is a stored val, so every read returns the same lambda
 * instance.
 */
package com.seltarix.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object PromotionStateComposables {
    internal val loadingIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(58.dp),
            strokeWidth = 5.dp,
        )
    }

    /**
     * Uses a fixed ARGB colour rather than a theme colour, so unlike the back glyphs it does not
     * follow the theme.
     */
    internal val failureBanGlyph: @Composable () -> Unit = {
        PromotionGlyph(
            PromotionSymbol.Ban,
            Modifier.size(50.dp),
            Color(0xFFFB7185),
        )
    }

    /**
     * The tint is read from MaterialTheme when the lambda is composed, and the content description
     * lets accessibility services announce the glyph.
     */
    internal val backGlyph: @Composable () -> Unit = {
        PromotionGlyph(
            symbol = PromotionSymbol.Back,
            tint = MaterialTheme.colorScheme.onSurface,
            contentDescription = "\u8fd4\u56de",
        )
    }

    /**
     * Same back glyph as backGlyph, kept as a separate instance.
     */
    internal val loadingBackGlyph: @Composable () -> Unit = {
        PromotionGlyph(
            symbol = PromotionSymbol.Back,
            tint = MaterialTheme.colorScheme.onSurface,
            contentDescription = "\u8fd4\u56de",
        )
    }
}
