package com.seltarix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun HomeWave(modifier: Modifier) {
    val top = remember {
        PathParser().parsePathString("M0 13Q60 -5 115 10T230 15T390 9V45H0Z").toPath()
    }
    val bottom = remember {
        PathParser().parsePathString("M0 24Q80 4 155 23T390 20V45H0Z").toPath()
    }
    Canvas(modifier) {
        // The wave paths are laid out in a 390x45 box and stretched to the canvas.
        val sx = size.width / 390f
        val sy = size.height / 45f
        withTransform({ scale(sx, sy, Offset.Zero) }) {
            drawPath(top, Color(0xFFFCE3ED), alpha = 0.65f)
            drawPath(bottom, Color(0xFFFFF1F5), alpha = 0.65f)
        }
    }
}

@Composable
private fun PromotionHero(statusHeight: Dp, onOpenMessages: () -> Unit) {
    // Subtracting the status bar height can go below zero on a tall status bar, so it is clamped
    // at 0dp.
    val contentHeight = (seltarixHomeHeroHeight - statusHeight).coerceAtLeast(0.dp)
    val heroModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = contentHeight)
        .drawWithCache {
            val yPx = statusHeight.toPx()
            val brush = seltarixHeroBrush(size.width, seltarixHomeHeroHeight.toPx(), yPx)
            onDrawBehind { drawRect(brush) }
        }
    BoxWithConstraints(heroModifier) {
        // Clamped at 1 so the copy width only grows with larger text and never drops below 156dp.
        val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
        val copyWidth = 156.dp * fontScale
        // On a 360dp screen at font scale 1: 360 − 32 − 156 = 172, which is clamped to 153dp.
        val artWidth = (maxWidth - 32.dp - copyWidth).coerceIn(64.dp, 153.dp)
        val artRatio = 153f / 110f
        // The height is capped to fit above the 9dp bottom padding. The width is then recomputed
        // so the art keeps its 153:110 ratio. For example, with 80dp of content the height becomes
        // 71dp and the width about 98.8dp.
        val artHeight = (artWidth / artRatio).coerceAtMost((contentHeight - 9.dp).coerceAtLeast(0.dp))
        val actualArtWidth = artHeight * artRatio
        HeroArt(Modifier.align(Alignment.BottomEnd).padding(bottom = 9.dp).size(actualArtWidth, artHeight))
        // The end padding keeps the text clear of the art, with an 8dp gap.
        HeroCopy(
            Modifier.fillMaxWidth().padding(
                start = 24.dp,
                top = (48.dp - statusHeight).coerceAtLeast(8.dp),
                end = (actualArtWidth + 8.dp).coerceAtLeast(72.dp),
                bottom = 26.dp,
            ),
        )
        HeroMessages(
            onOpenMessages = onOpenMessages,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = (38.dp - statusHeight).coerceAtLeast(0.dp), end = 11.dp),
        )
    }
}
