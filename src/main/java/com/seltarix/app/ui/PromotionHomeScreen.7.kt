package com.seltarix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltarix.app.R

@Composable
private fun PromotionGuideSteps(modifier: Modifier) {
    val steps = listOf("复制商品链接或分享口令", "粘贴后点击「一键解析」", "查看结果并复制推广文案")
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        steps.forEachIndexed { index, step ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The 18dp minimum keeps one-digit badges square; padding comes after background,
                // so it sits inside the colored area and wider numbers stretch the badge.
                Box(
                    Modifier
                        .defaultMinSize(minWidth = 18.dp, minHeight = 18.dp)
                        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp))
                        .padding(horizontal = 3.dp, vertical = 1.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Index is zero-based, so the first step shows "1".
                    Text((index + 1).toString(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp)
                }
                // Weight gives the text the width left after the badge, so long steps wrap instead
                // of pushing past the row.
                Text(step, Modifier.weight(1f), fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun PromotionGuideArt(modifier: Modifier) {
    // A null description marks the art as decorative for screen readers; Fit shows the whole image
    // unclipped.
    Image(
        painter = painterResource(R.drawable.h01_guide_art),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
