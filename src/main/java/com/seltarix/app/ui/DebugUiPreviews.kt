/*
 * Debug screens built with Jetpack Compose for previewing exception pages, feedback components and
 * a login form at a chosen phone width. Each preview wraps its content in PromotionDetailsPage,
 * which receives the caller's back callback, and groups samples in DebugSpecCard sections. Screen
 * state lives in rememberSaveable values, so it survives configuration changes. The two phone
 * previews share DebugPhoneField, which filters input, and validate with the debugMainlandPhone
 * regex.
 */
package com.seltarix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.text.Regex

/**
 * Shows a list of exception scenes while selected is null, and the chosen ExceptionScreen
 * otherwise; every callback passed to ExceptionScreen clears the selection, so any action on a
 * scene returns to the list.
 */
@Composable
internal fun DebugExceptionPreview(onBack: () -> Unit) {
    var selected by rememberSaveable { mutableStateOf<ExceptionPage?>(null) }
    val returnToScenes = { selected = null }
    // Enabled only while a scene is shown, so system back first returns to the list; with nothing
    // selected the handler is disabled and back reaches outer handlers.
    BackHandler(selected != null, returnToScenes)
    selected?.let { ExceptionScreen(it, returnToScenes, returnToScenes, returnToScenes, returnToScenes) }
        ?: PromotionDetailsPage(title = "全局异常 X01–X08", onBack = onBack) {
            DebugSpecCard(title = "选择场景") {
                ExceptionPage.entries.forEachIndexed { index, page ->
                    OutlinedButton(onClick = { selected = page }, modifier = Modifier.fillMaxWidth()) {
                        // The label is built from the zero-based index, so index 0 gives "X01" and
                        // index 7 gives "X08".
                        Text("X0${index + 1} ${page.title}")
                    }
                }
            }
        }
}

@Composable
internal fun DebugFeedbackPreview(onBack: () -> Unit) {
    val feedback = LocalSeltarixFeedback.current
    var dialog by rememberSaveable { mutableStateOf<DebugDialog?>(null) }
    var phone by rememberSaveable { mutableStateOf("") }
    // Starts true so the inline error and red field are visible as soon as the preview opens.
    var phoneError by rememberSaveable { mutableStateOf(true) }
    val close = { dialog = null }

    PromotionDetailsPage(title = "G01 全局消息", onBack = onBack) {
        DebugSpecCard("错误弹窗", "重要操作失败或阻断性异常") {
            // A static, non-dismissable copy of the card is drawn inline, while the button opens
            // the real dialog rendered after the page.
            DebugDialogSample { FeedbackErrorCard(message = networkFailure, onDismiss = {}) }
            OutlinedButton(onClick = { dialog = DebugDialog.Error }) { Text("预览错误弹窗") }
        }
        DebugSpecCard("二次确认", "退出登录、提现等需要确认的操作") {
            DebugDialogSample {
                FeedbackConfirmCard(
                    title = "退出登录",
                    message = "确认退出当前账号？",
                    onDismiss = {},
                    onConfirm = {},
                )
            }
            OutlinedButton(onClick = { dialog = DebugDialog.Confirm }) { Text("预览二次确认") }
        }
        DebugSpecCard("成功 Toast", "轻量成功反馈 · 2200 ms") {
            FeedbackToast(message = "已复制", isError = false)
            OutlinedButton(onClick = { feedback.success("已复制") }) { Text("预览成功 Toast") }
        }
        DebugSpecCard("错误 Toast", "轻量错误反馈 · 3000 ms") {
            FeedbackToast(message = "请先输入商品链接", isError = true)
            OutlinedButton(onClick = { feedback.error("请先输入商品链接") }) { Text("预览错误 Toast") }
        }
        DebugSpecCard("表单校验", "就近提示并保留输入") {
            // Editing clears the error immediately, and the text the user typed is kept.
            DebugPhoneField(phone = phone, onChange = { phone = it; phoneError = false }, isError = phoneError)
            FeedbackInlineError(message = invalidPhone.takeIf { phoneError })
            // An empty field never matches the regex, so pressing this with no input sets the
            // error again.
            OutlinedButton(onClick = { phoneError = !debugMainlandPhone.matches(phone) }) { Text("校验空手机号") }
        }
        DebugSpecCard("设计参数") {
            Text("Toast 上限 ${FeedbackStyle.maxVisibleToasts} 条，错误停留 ${FeedbackStyle.errorToastMillis} ms。")
        }
    }

    // Drawn after the page content so the dialog overlays it; both dismiss and confirm only reset
    // dialog to null.
    when (dialog) {
        DebugDialog.Error -> FeedbackErrorDialog(networkFailure, onDismiss = close)
        DebugDialog.Confirm -> FeedbackConfirmDialog("退出登录", "确认退出当前账号？", onDismiss = close, onConfirm = close)
        null -> Unit
    }
}

@Composable
internal fun DebugPhoneWidthPreview(onBack: () -> Unit) {
    // Width in dp for the simulated screen, defaulting to 390; the height is fixed at 844 dp.
    var width by rememberSaveable { mutableIntStateOf(390) }
    var menu by rememberSaveable { mutableStateOf(false) }
    var phone by rememberSaveable { mutableStateOf("") }
    var consent by rememberSaveable { mutableStateOf(false) }
    var phoneError by rememberSaveable { mutableStateOf(false) }
    var agreementError by rememberSaveable { mutableStateOf(false) }
    var agreement by rememberSaveable { mutableStateOf<String?>(null) }
    val shape = RoundedCornerShape(18.dp)
    PromotionDetailsPage(title = "手机宽度预览", onBack = onBack) {
        Box {
            OutlinedButton(onClick = { menu = true }) { Text("$width × 844 dp") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                debugPhoneWidths.forEach {
                    DropdownMenuItem(text = { Text("$it dp") }, onClick = { width = it; menu = false })
                }
            }
        }
        // Horizontal scrolling lets a frame wider than the actual screen, such as 430 dp on a
        // narrow device, be scrolled instead of squeezed.
        Box(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopCenter,
        ) {
            // clip comes before background so the page brush respects the rounded corners, and the
            // border uses the same shape to line up with them.
            Column(
                Modifier
                    .width(width.dp)
                    .height(844.dp)
                    .clip(shape)
                    .background(seltarixPageBrush)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("A01 登录 / 注册", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                DebugSpecCard("手机号登录", horizontalPadding = 16.dp) {
                    DebugPhoneField(phone, { phone = it; phoneError = false }, phoneError)
                    FeedbackInlineError(invalidPhone.takeIf { phoneError })
                    // Whether the row shows an error depends only on whether error is null.
                    AuthConsentRow(
                        checked = consent,
                        enabled = true,
                        onCheckedChange = { consent = it; agreementError = false },
                        onOpenAgreement = { agreement = it },
                        error = requiredConsent.takeIf { agreementError },
                    )
                    // The phone is validated first and the consent error is set only when the
                    // phone is valid, so at most one error shows: an invalid number gives a phone
                    // error only, and a valid number without consent gives a consent error only.
                    OutlinedButton(onClick = {
                        phoneError = !debugMainlandPhone.matches(phone)
                        agreementError = !phoneError && !consent
                    }) { Text("获取验证码") }
                    // Shows the name of the most recently opened agreement, passed in by
                    // AuthConsentRow.
                    agreement?.let { Text("已打开《$it》", style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}

/**
 * Frames a dialog card on a tinted, rounded background, capped at 420 dp tall and padded by
 * FeedbackStyle.safeMargin.
 */
@Composable
private fun DebugDialogSample(content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .background(Color(0xFFEDE4E9), RoundedCornerShape(12.dp))
            .padding(FeedbackStyle.safeMargin),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Section card with a bold title, an optional secondary description and caller content stacked 8
 * dp apart; horizontal padding defaults to 14 dp, and the login preview passes 16 dp.
 */
@Composable
private fun DebugSpecCard(
    title: String,
    description: String? = null,
    horizontalPadding: Dp = 14.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            description?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            content()
        }
    }
}

/**
 * Controlled field: the caller owns the value, and the "+86 " prefix is display-only, so the value
 * checked by the regex holds the digits alone.
 */
@Composable
private fun DebugPhoneField(phone: String, onChange: (String) -> Unit, isError: Boolean) {
    OutlinedTextField(
        value = phone,
        // Keep ASCII digits only, at most 11 of them.
        onValueChange = { onChange(it.filter { c -> c in '0'..'9' }.take(11)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("手机号") },
        prefix = { Text("+86 ", fontWeight = FontWeight.Bold) },
        isError = isError,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
    )
}

/**
 * Selects which full dialog DebugFeedbackPreview shows; a null state means none.
 */
private enum class DebugDialog { Error, Confirm }

private val networkFailure = "网络连接异常，请检查网络后重试。"
private val invalidPhone = "请输入正确的 11 位中国大陆手机号"
private val requiredConsent = "请先阅读并同意用户服务协议和隐私政策"
/**
 * Used with matches, so the whole string must fit: a 1, then a digit from 3 to 9, then nine
 * digits, 11 in total, e.g. "13800000000" passes and "12800000000" fails.
 */
private val debugMainlandPhone = Regex("1[3-9][0-9]{9}")
/**
 * Choices for the width menu; the default of 390 is one of them.
 */
private val debugPhoneWidths = listOf(320, 360, 375, 390, 414, 430)
