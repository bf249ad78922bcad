package com.seltarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// PromotionGuide card: a tappable tip header, followed by the guide steps and an
// illustration that sit side by side or stacked, depending on the available width.
@Composable
private fun PromotionGuide(
    onOpenGuide: () -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 148.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(promotionSoftBrush),
    ) {
        // The inline or stacked choice is recomputed from maxWidth and the current font scale, so
        // it can change when the window is resized or the system text size changes.
        val illustrationInline = fitsSingleRow(
            availableWidth = maxWidth,
            minimumWidth = 335.dp,
            fontScale = LocalDensity.current.fontScale,
        )
        // No top padding here; the header row's 48dp minimum height supplies the top spacing.
        Column(
            modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // 整行作为使用提示入口，保持 48dp 触摸目标。
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button, onClick = onOpenGuide),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PromotionGlyph(PromotionSymbol.Info)
                Text(
                    text = "使用提示",
                    modifier = Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                PromotionGlyph(PromotionSymbol.Chevron)
            }
            if (illustrationInline) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // The steps take whatever width the art leaves. At a 335dp maxWidth that is
                    // 335 − 30 padding − 8 gap − 96 art = 201dp.
                    PromotionGuideSteps(Modifier.weight(1f))
                    PromotionGuideArt(Modifier.size(width = 96.dp, height = 84.dp))
                }
            } else {
                PromotionGuideSteps(Modifier.fillMaxWidth())
                // When stacked, the art shrinks to 80×70dp and sits right-aligned below the steps.
                PromotionGuideArt(
                    Modifier
                        .align(Alignment.End)
                        .size(width = 80.dp, height = 70.dp),
                )
            }
        }
    }
}
