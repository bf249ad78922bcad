package com.seltarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PromotionInputHeading() {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Only at 920dp or wider does the heading stay on one line; narrower widths get a forced
        // break after the arrow and a 2sp smaller font.
        if (maxWidth >= 920.dp) {
            Text(
                text = "输入产品信息，AI 写出能发出去的推广",
                fontSize = 28.sp,
                lineHeight = 34.sp,
                fontWeight = FontWeight.Bold
            )
        } else {
            Text(
                text = "输入产品信息 →\nAI 写出能发出去的推广",
                fontSize = 26.sp,
                lineHeight = 32.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun PromotionFeatures() {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(promotionSoftBrush, RoundedCornerShape(16.dp))
            .padding(vertical = 18.dp)
    ) {
        // Only vertical padding is applied, so maxWidth is the full card width. Below 860dp the
        // four features become a 2×2 grid.
        val wide = maxWidth >= 860.dp
        if (wide) {
            Row {
                PromotionFeatureText("写几个字", "AI 帮你", TextAlign.Center)
                PromotionFeatureText("造语言产品", "文案和视频", TextAlign.Center)
                PromotionFeatureText("两种格式", "抖音 + 小红书", TextAlign.Start)
                // This divider exists only in the wide row, between the third and fourth features;
                // the grid has none.
                Box(Modifier.padding(horizontal = 12.dp).width(1.dp).height(64.dp).background(MaterialTheme.colorScheme.outlineVariant))
                PromotionFeatureText("复制发布", "就能拿新客户", TextAlign.Start)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    PromotionFeatureText("写几个字", "AI 帮你", TextAlign.Center)
                    PromotionFeatureText("造语言产品", "文案和视频", TextAlign.Center)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    PromotionFeatureText("两种格式", "抖音 + 小红书", TextAlign.Start)
                    PromotionFeatureText("复制发布", "就能拿新客户", TextAlign.Start)
                }
            }
        }
    }
}

@Composable
private fun PromotionFeatureText(
    title: String,
    text: String,
    alignment: TextAlign
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = if (alignment == TextAlign.Center) Alignment.CenterHorizontally else Alignment.Start
    ) {
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = alignment)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = alignment)
    }
}
