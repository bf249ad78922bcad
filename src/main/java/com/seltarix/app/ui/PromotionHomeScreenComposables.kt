package com.seltarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object PromotionHomeScreenComposables {
    /**
     * Icon-only content, so the description is what accessibility services announce for the bell.
     */
    internal val bellGlyphLambda: @Composable () -> Unit = {
        PromotionGlyph(
            symbol = PromotionSymbol.Bell,
            description = "消息中心",
            color = Color.White
        )
    }

    internal val pasteButtonTextLambda: @Composable RowScope.() -> Unit = {
        Text("粘贴", fontSize = 13.sp)
    }

    internal val headingLambda: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            PromotionGlyph(
                symbol = PromotionSymbol.Link,
                modifier = Modifier.size(32.dp)
            )
            Text(
                "解析看看",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    internal val captionLambda: @Composable () -> Unit = {
        Text(
            "快速获取推广链接",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }

    /**
     * Chooses between a side-by-side row and a stacked column from maxWidth, so it must run inside
     * a BoxWithConstraints. The font scale is passed in so that enlarged system text can force the
     * stacked form even on a wide screen.
     */
    internal val promoHeaderLambda: @Composable BoxWithConstraintsScope.() -> Unit = {
        val heading = headingLambda
        val caption = captionLambda

        // Side by side when there is room, stacked otherwise
        if (fitsSingleRow(maxWidth, singleRowMinWidth = 232.dp, fontScale = LocalDensity.current.fontScale)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                heading()
                caption()
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                heading()
                caption()
            }
        }
    }

    /**
     * Uses the wider 286.dp threshold because every feature shares one row. When it doesn't fit,
     * the same features and colours are reused in a vertical list so the content stays the same in
     * both forms.
     */
    internal val featureListLambda: @Composable BoxWithConstraintsScope.() -> Unit = {
        if (fitsSingleRow(maxWidth, singleRowMinWidth = 286.dp, fontScale = LocalDensity.current.fontScale)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Each feature gets weight(1f), so the row's width is split evenly among however
                // many features promotionFeatures holds. The 1.dp separators take their width
                // before the weighted columns are sized.
                promotionFeatures.forEachIndexed { index, (symbol, title, subtitle) ->
                    if (index > 0) {
                        // The fixed 62.dp height is set apart from the column content, so taller
                        // text under a large font scale can outgrow this separator.
                        Box(
                            Modifier
                                .height(62.dp)
                                .width(1.dp)
                                .background(Color(0xFFE9DFE5))
                        )
                    }
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        PromotionGlyph(
                            symbol = symbol,
                            modifier = Modifier.size(29.dp)
                        )
                        PromotionFeatureText(
                            title = title,
                            subtitle = subtitle,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        } else {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Uses the same index rule as the row form, so dividers appear only between items.
                promotionFeatures.forEachIndexed { index, (symbol, title, subtitle) ->
                    if (index > 0) {
                        HorizontalDivider(
                            color = Color(0xFFE9DFE5)
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        PromotionGlyph(
                            symbol = symbol,
                            modifier = Modifier.size(29.dp)
                        )
                        PromotionFeatureText(
                            title = title,
                            subtitle = subtitle,
                            textAlign = TextAlign.Start
                        )
                    }
                }
            }
        }
    }
}
