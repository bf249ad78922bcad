/*
 * Supplies the content of a copy button as one stored composable lambda, drawn as a glyph followed
 * by a bold label.
 */
package com.seltarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object PromotionResultComposables {
    /**
     * Its RowScope receiver fits a row-based content slot, and the 4 dp end padding keeps the 18
     * dp glyph apart from the text.
     */
    internal val copyButtonContent: @Composable RowScope.() -> Unit = {
        PromotionGlyph(
            PromotionSymbol.Copy,
            Modifier.padding(end = 4.dp).size(18.dp),
        )
        Text(
            "\u590d\u5236",
            fontWeight = FontWeight.Bold,
        )
    }
}
