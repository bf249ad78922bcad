/*
 * Full-screen views for three phases of a resolve: loading, failure and result. Each takes plain
 * values and callbacks, with no state holders; the back, reset and retry callbacks are the ways
 * out. The result view reads the feedback host and the clipboard from the composition, then copies
 * the promotion text by calling copyPromotionText in a coroutine tied to the screen. The failure
 * and result views are built on PromotionDetailsPage, and the loading view draws its own back
 * button because it has no title row.
 */
package com.seltarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltarix.app.promotion.Promotion
import com.seltarix.app.promotion.PromotionFailure
import kotlinx.coroutines.launch

/** Shown while a resolve runs; going back cancels it and keeps the input. */
@Composable
internal fun PromotionLoadingScreen(onReset: () -> Unit) {
    // Status bar padding keeps the back button below the status bar, since this page has no title
    // row.
    Box(Modifier.fillMaxSize().background(seltarixPageBrush).statusBarsPadding()) {
        IconButton(onClick = onReset, modifier = Modifier.padding(4.dp)) {
            PromotionStateComposables.loadingBackGlyph()
        }
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Indicator and label stay centred regardless of the back button in the corner.
            PromotionStateComposables.loadingIndicator()
            Text("正在解析商品…", fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Why the resolve failed, with a retry back to the home screen and a way to the usage guide. */
@Composable
internal fun PromotionFailureScreen(
    reason: PromotionFailure,
    message: String?,
    onRetry: () -> Unit,
    onManual: () -> Unit,
) {
    // The when must cover every PromotionFailure value, so a new value needs its own title and
    // hint pair here.
    val (title, hint) = when (reason) {
        PromotionFailure.EMPTY -> "没有可解析的内容" to "请先粘贴商品分享内容"
        PromotionFailure.INVALID -> "未识别到商品" to "请确认分享内容包含商品链接或分享口令"
        PromotionFailure.NOT_AVAILABLE -> "该商品暂无推广" to "商品已下架或暂不参与推广，请换一件商品试试"
        PromotionFailure.REQUEST_FAILED -> "请求失败" to "服务暂时不可用，请稍后重试"
    }
    // Back and Retry call the same callback.
    PromotionDetailsPage(title = "解析失败", onBack = onRetry) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PromotionStateComposables.failureBanGlyph()
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // A message from the caller replaces the fixed hint when present.
            Text(
                message ?: hint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
        PromotionAction(label = "重试", onClick = onRetry, modifier = Modifier.fillMaxWidth().padding(top = 24.dp))
        // The outline style marks the guide as the secondary choice next to retry.
        PromotionAction(label = "查看使用手册", onClick = onManual, modifier = Modifier.fillMaxWidth(), style = PromotionActionStyle.Outline)
    }
}

/** The resolved promotion: prices, coupon, commission and the promotion text to copy. */
@Composable
internal fun PromotionResultScreen(result: Promotion, onReset: () -> Unit) {
    // Feedback and clipboard are read here because the copy runs later in a coroutine, outside
    // composition.
    val feedback = LocalSeltarixFeedback.current
    val clipboard = LocalClipboard.current
    // Coroutines launched here are cancelled when the result page leaves composition.
    val scope = rememberCoroutineScope()
    val card = Modifier
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.medium)
        .padding(16.dp)
    PromotionDetailsPage(title = "解析结果", onBack = onReset) {
        Column(card, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each tag appears only when its flag is set; both missing with no sales label hides
            // the whole row.
            val tags = listOfNotNull("高佣".takeIf { result.highCommission }, "热销".takeIf { result.hot })
            Text(result.title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(result.subtitle, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The tag row is skipped entirely when there are no tags and no sales label, so it
            // takes no space.
            if (tags.isNotEmpty() || result.salesLabel != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    tags.forEach { tag ->
                        Text(
                            tag,
                            modifier = Modifier
                                .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(6.dp))
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp,
                        )
                    }
                    result.salesLabel?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                Text("券后价", fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                // Prices go through formatYuan; the original price is shown struck through only
                // when present.
                Text(result.salePriceFen.formatYuan(), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                result.originalPriceFen?.let {
                    Text(it.formatYuan(), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, textDecoration = TextDecoration.LineThrough)
                }
            }
            PromotionResultLine("标价", result.listedPriceFen.formatYuan())
            // The coupon line appears only when a coupon amount exists.
            result.couponFen?.let { PromotionResultLine("优惠券", it.formatYuan()) }
        }
        Column(card, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            PromotionResultLine("预估佣金", result.commissionFen.formatYuan())
            // The rate is shown as given in commissionRateLabel, without formatting here.
            PromotionResultLine("佣金比例", result.commissionRateLabel)
        }
        Column(card, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("推广文案", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(result.copyText, fontSize = 13.sp, lineHeight = 20.sp)
            // The copy runs in the screen's scope, with the same result, clipboard and feedback it
            // was composed with.
            Button(
                onClick = { scope.launch { copyPromotionText(result, clipboard, feedback) } },
                modifier = Modifier.align(Alignment.End),
                content = PromotionResultComposables.copyButtonContent,
            )
        }
        // Leads back to the input through the same reset as the page's back button.
        PromotionAction(label = "解析新商品", onClick = onReset, modifier = Modifier.fillMaxWidth(), style = PromotionActionStyle.Secondary)
    }
}

@Composable
private fun PromotionResultLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
