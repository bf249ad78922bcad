package com.seltarix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltarix.app.promotion.PromotionFailure
import com.seltarix.app.promotion.PromotionPhase
import com.seltarix.app.promotion.PromotionUiState
import kotlinx.coroutines.launch

/**
 * Each entry is symbol, title, subtitle, in that order.
 */
private val promotionFeatures: List<Triple<PromotionSymbol, String, String>> = listOf(
    Triple(PromotionSymbol.Zap, "智能解析", "自动识别商品"),
    Triple(PromotionSymbol.Link, "快速转链", "生成推广链接"),
    Triple(PromotionSymbol.Coins, "佣金预估", "提前查看收益")
)

@Composable
internal fun PromotionHomeFlow(
    state: PromotionUiState,
    onInputChange: (String) -> Unit,
    onResolve: () -> Unit,
    onReset: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenSignIn: (() -> Unit)?,
) {
    // Order matters: the Failed(EMPTY) match must come before the `is PromotionPhase.Failed`
    // branch, or an empty-input failure would show the failure screen instead of the home screen.
    // It matches by equality, so any other Failed value falls through to that branch.
    when (val phase = state.phase) {
        // Both idle and an empty-input failure show the home screen with the current input kept,
        // so the user can type again without a retry step.
        PromotionPhase.Idle,
        PromotionPhase.Failed(PromotionFailure.EMPTY) -> PromotionHomeScreen(
            input = state.input,
            onInputChange = onInputChange,
            onResolve = onResolve,
            onOpenMessages = onOpenMessages,
            onOpenGuide = onOpenGuide,
            onOpenSignIn = onOpenSignIn,
        )
        // Cancelling a load reuses onReset; the loading screen has no separate cancel action.
        PromotionPhase.Loading -> PromotionLoadingScreen(onReset = onReset)
        is PromotionPhase.Failed -> PromotionFailureScreen(
            reason = phase.reason,
            message = phase.message,
            onRetry = onReset,
            onManual = onOpenGuide,
        )
        is PromotionPhase.Resolved -> PromotionResultScreen(
            result = phase.promotion,
            onReset = onReset,
        )
    }
}

@Composable
private fun PromotionHomeScreen(
    input: String,
    onInputChange: (String) -> Unit,
    onResolve: () -> Unit,
    onOpenMessages: () -> Unit,
    onOpenGuide: () -> Unit,
    onOpenSignIn: (() -> Unit)?,
) {
    val feedback = LocalSeltarixFeedback.current
    val clipboard = LocalClipboard.current
    val keyboard = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // union keeps the larger inset on each side, so a display cutout taller than the status bar
    // still sets the top gap.
    val safeArea = WindowInsets.systemBars.union(WindowInsets.displayCutout)
    val density = LocalDensity.current
    // The top inset is turned into a height and added as a Spacer inside the scrolling column, so
    // that gap scrolls away with the content rather than staying fixed.
    val topSafeHeight = with(density) { safeArea.getTop(density).toDp() }

    Scaffold(
        containerColor = Color.Transparent,
    ) { padding ->
        PromotionBackdrop(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            val scrollState = rememberScrollState()
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .verticalScroll(scrollState)
                    .padding(horizontal = Spacing.SPACE_20, vertical = Spacing.SPACE_16),
            ) {
                Spacer(modifier = Modifier.height(topSafeHeight))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = appVersionLabel(),
                        color = SeltarixColors.ink2.copy(alpha = 0.76f),
                        style = AppTextStyle.TINY_TEXT.copy(letterSpacing = 2.8.sp),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "咨询推广专员",
                            color = SeltarixColors.ink,
                            style = AppTextStyle.TINY_TEXT.copy(fontWeight = FontWeight.Medium),
                            maxLines = 1,
                            modifier = Modifier.clickableFeedback(
                                semantic = SeltarixFeedbackSemantic.Navigation,
                                onClick = onOpenMessages,
                            ),
                        )
                        Spacer(modifier = Modifier.width(Spacing.SPACE_12))
                        Text(
                            text = "签到",
                            color = SeltarixColors.ink,
                            style = AppTextStyle.TINY_TEXT.copy(
                                fontWeight = FontWeight.SemiBold,
                                letterSpacing = 1.2.sp,
                            ),
                            maxLines = 1,
                            modifier = Modifier
                                .clip(RoundedCornerShape(Radius.RADIUS_999))
                                .background(SeltarixColors.purple100, RoundedCornerShape(Radius.RADIUS_999))
                                .clickableFeedback(
                                    semantic = SeltarixFeedbackSemantic.Navigation,
                                    onClick = { onOpenSignIn?.invoke() },
                                )
                                .padding(horizontal = Spacing.SPACE_14, vertical = Spacing.SPACE_8),
                        )
                    }
                }
                Spacer(modifier = Modifier.height(42.dp))
                Text(
                    text = "撸狗",
                    color = SeltarixColors.ink,
                    style = AppTextStyle.TINY_TEXT.copy(
                        fontSize = AppTextStyle.RESULT_LINK_TEXT.fontSize,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 2.sp,
                    ),
                )
                Spacer(modifier = Modifier.height(Spacing.SPACE_8))
                Text(
                    text = "智能返利 · 一键推广",
                    color = SeltarixColors.ink2.copy(alpha = 0.76f),
                    style = AppTextStyle.TINY_TEXT.copy(letterSpacing = 2.4.sp),
                )
                Spacer(modifier = Modifier.height(18.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0x8CFFFFFF),
                        contentColor = SeltarixColors.ink,
                    ),
                    border = BorderStroke(1.dp, Color(0xE0FFFFFF)),
                    elevation = CardDefaults.cardElevation(defaultElevation = 28.dp),
                ) {
                    Column(modifier = Modifier.padding(Spacing.SPACE_18)) {
                        OutlinedTextField(
                            value = input,
                            onValueChange = onInputChange,
                            placeholder = { Text(SeltarixConfig.PASTE_PLACEHOLDER) },
                            minLines = 4,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 112.dp),
                        )
                        Spacer(modifier = Modifier.height(Spacing.SPACE_12))
                        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.SPACE_10)) {
                            OutlinedButton(
                                onClick = {
                                    feedback.perform(SeltarixFeedbackSemantic.Copy)
                                    scope.launch {
                                        // A null clipboard read leaves the field unchanged.
                                        // Otherwise the clipboard text replaces the whole input
                                        // rather than being appended.
                                        readClipboardText(clipboard)?.let(onInputChange)
                                    }
                                },
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = SeltarixColors.glass,
                                    contentColor = SeltarixColors.purple600,
                                ),
                                modifier = Modifier.weight(0.42f),
                            ) {
                                Icon(PromotionSymbol.ClipboardPaste.imageVector(), contentDescription = null)
                                Spacer(modifier = Modifier.width(Spacing.SPACE_8))
                                Text("粘贴")
                            }
                            // Focus is cleared first so the keyboard closes before the phase
                            // changes. The field is then emptied and only after that is onResolve
                            // called.
                            Button(
                                onClick = {
                                    keyboard.clearFocus(force = true)
                                    if (input.isNotEmpty()) onInputChange("")
                                    onResolve()
                                },
                                enabled = input.isNotEmpty(),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (input.isNotEmpty()) SeltarixColors.ink else SeltarixColors.ink.copy(alpha = 0.2f),
                                    contentColor = SeltarixColors.glass,
                                    disabledContainerColor = SeltarixColors.ink.copy(alpha = 0.2f),
                                    disabledContentColor = SeltarixColors.glass,
                                ),
                                modifier = Modifier.weight(0.58f),
                            ) {
                                Icon(PromotionSymbol.Sparkles.imageVector(), contentDescription = null)
                                Spacer(modifier = Modifier.width(Spacing.SPACE_8))
                                Text("GO! GO! GO!", fontWeight = FontWeight.ExtraBold)
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(Spacing.SPACE_18))
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    SeltarixSupportLinks()
                    SeltarixDisclaimer()
                }
            }
        }
    }
}
