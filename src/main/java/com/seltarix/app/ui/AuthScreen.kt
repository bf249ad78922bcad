/*
 * Renders the multi-step sign-in and registration screen from an AuthViewModel's current flow,
 * switching between phone, code and register forms inside one shared panel layout. None of these
 * composables keeps its own input state: every keystroke, toggle and button press goes back to the
 * view model, and the UI redraws from the updated flow. Two effects turn one-shot view-model
 * signals into side effects: a sent SMS becomes a feedback message, and a completed login becomes
 * the onSuccess callback. Each signal is consumed so it acts once. An agreement dialog is drawn on
 * top whenever the view model holds an agreement item.
 */
package com.seltarix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seltarix.app.R
import com.seltarix.app.auth.AuthCodeChannel
import com.seltarix.app.auth.AuthFlow
import com.seltarix.app.auth.AuthStep
import com.seltarix.app.auth.AuthTarget
import com.seltarix.app.auth.AuthViewModel
import com.seltarix.app.auth.maskAuthPhone

/**
 * Draws the screen for whichever step auth.flow is on. Title, heading and description are each
 * picked by flow.step, and the step's form is placed inside AuthStepPanel. The agreement dialog is
 * drawn last, after the page, so it sits above it.
 */
@Composable
internal fun AuthScreen(
    auth: AuthViewModel,
    inviteEnabled: Boolean,
    onBack: () -> Unit,
    onSuccess: (AuthTarget) -> Unit,
) {
    // With no flow, nothing is composed: no back handler, no effects and no agreement dialog.
    val flow = auth.flow ?: return
    // On the phone step the handler is disabled, so the system back press is not taken here. On
    // the code and register steps it moves the flow back one step, the same as the in-form back
    // button.
    BackHandler(enabled = flow.step != AuthStep.Phone) { auth.back() }
    val focusManager = LocalFocusManager.current
    val feedback = LocalSeltarixFeedback.current
    // Reruns each time auth.smsSent changes. The message is shown only when consumeSmsSent returns
    // true, so a rerun without a fresh send shows nothing.
    LaunchedEffect(auth.smsSent) {
        if (auth.consumeSmsSent()) feedback.success("验证码已发送")
    }
    // Lets the effect below call the newest onSuccess lambda without restarting when the caller
    // passes a new one.
    val currentOnSuccess by rememberUpdatedState(onSuccess)
    val completedTarget = auth.completedTarget
    // Keyed on the completed target, so the effect runs once per completion. Focus is cleared
    // first to drop the keyboard. The callback fires only if consumeSuccess still returns a
    // target.
    LaunchedEffect(completedTarget) {
        if (completedTarget != null) {
            focusManager.clearFocus()
            auth.consumeSuccess()?.let { target -> currentOnSuccess(target) }
        }
    }

    val appName = stringResource(R.string.app_name)
    val title = when (flow.step) {
        AuthStep.Phone -> "登录 / 注册"
        // The code step is titled differently for the local test channel than for real SMS.
        AuthStep.Code -> if (flow.codeChannel == AuthCodeChannel.LocalTest) "本地验证码" else "短信验证"
        AuthStep.Register -> "注册账号"
    }
    val heading = when (flow.step) {
        AuthStep.Phone -> stringResource(R.string.brand_welcome, appName)
        AuthStep.Code -> "请输入验证码"
        AuthStep.Register -> stringResource(R.string.brand_register, appName)
    }
    val description = when (flow.step) {
        AuthStep.Phone -> "使用手机号登录，未注册用户验证后可注册。"
        // The code step's explanation comes straight from the flow, so it can vary with the
        // channel without changes here.
        AuthStep.Code -> flow.codeInstructions
        // Outside local test mode the phone number is shown masked through maskAuthPhone, never in
        // full.
        AuthStep.Register -> if (flow.codeChannel == AuthCodeChannel.LocalTest) {
            "本地测试手机号已通过验码，完成注册后可继续联调。"
        } else {
            "手机号 ${maskAuthPhone(flow.phone)} 已验证，完成注册即可开始使用。"
        }
    }
    PromotionDetailsPage(title, onBack, true) {
        // The phone step gets 8dp side padding and the other steps get 12dp.
        val horizontalPadding = if (flow.step == AuthStep.Phone) 8.dp else 12.dp
        AuthStepPanel(heading, description, horizontalPadding) {
            when (flow.step) {
                AuthStep.Phone -> AuthPhoneForm(flow, auth) {
                    focusManager.clearFocus()
                    // Focus is cleared before the request so the keyboard closes while the send is
                    // in flight.
                    auth.sendCode()
                }

                AuthStep.Code -> {
                    // smsSendFeedback is built from the view model's send history and the current
                    // phone. Its remainingSeconds gates the resend button, its label can show the
                    // countdown, and its error is shown under the field.
                    val sms = smsSendFeedback(auth.smsSends, flow.phone)
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        // Place the resend button inside the field only when the row is wide enough at the current font scale.
                        val inlineResend = fitsSingleRow(
                            maxWidth,
                            smsCodeMinRowWidth,
                            LocalDensity.current.fontScale
                        )
                        // Defined once so the same button can be placed either as the field's
                        // trailing icon or on its own line. It is enabled only when the countdown
                        // has reached zero and no request is running.
                        val resendAction: @Composable () -> Unit = {
                            TextButton(
                                onClick = { auth.resendCode() },
                                enabled = sms.remainingSeconds == 0 && !flow.loading
                            ) { Text(sms.label("重新发送")) }
                        }
                        Column {
                            Text(flow.codeLabel, style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.height(10.dp))
                            // The placeholder takes its digit count from flow.codeLength, so a
                            // length of 6 reads as a request for 6 digits. The field is disabled
                            // while loading, and its error state follows flow.fieldInvalid.
                            OutlinedTextField(
                                value = flow.code, onValueChange = { auth.updateCode(it) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .semantics { contentDescription = flow.codeLabel },
                                enabled = !flow.loading, isError = flow.fieldInvalid,
                                placeholder = {
                                    Text("请输入 ${flow.codeLength} 位验证码", fontSize = 14.sp, letterSpacing = 0.sp)
                                },
                                trailingIcon = if (inlineResend) resendAction else null,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                shape = RoundedCornerShape(12.dp),
                                colors = authFieldColors(),
                                textStyle = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp, letterSpacing = 4.sp),
                                singleLine = true,
                            )
                            FeedbackInlineError(flow.fieldError, Modifier.padding(top = 8.dp))
                            // When the row is too narrow, the resend button goes on its own
                            // right-aligned line. It comes after the field error so that error
                            // stays directly under the field.
                            if (!inlineResend) {
                                Box(Modifier.align(Alignment.End)) {
                                    resendAction()
                                }
                            }
                            // SMS send errors are kept apart from code validation errors and shown
                            // as their own line.
                            FeedbackInlineError(sms.error, Modifier.padding(top = 8.dp))
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    AuthAction("验证并继续", flow.loading) {
                        focusManager.clearFocus()
                        auth.verifyCode()
                    }
                    // Calls the same auth.back() as the system back handler, so both paths leave
                    // the code step the same way.
                    TextButton(
                        onClick = { auth.back() },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) { Text("上一步") }
                }

                AuthStep.Register -> {
                    // The avatar follows flow.gender, so it updates as soon as a gender is picked
                    // below.
                    UserAvatar(
                        enabled = true,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .size(64.dp),
                        gender = flow.gender,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("昵称（选填）", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = flow.nickname, onValueChange = { auth.updateNickname(it) },
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "昵称（选填）" },
                        enabled = !flow.loading, isError = flow.nicknameInvalid,
                        placeholder = { Text("请输入昵称") },
                        shape = RoundedCornerShape(12.dp), colors = authFieldColors(), singleLine = true,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("性别（选填）", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(10.dp))
                    // Gender choices are locked while a request is running, like the text fields.
                    GenderChoices(flow.gender, !flow.loading) { gender -> auth.updateGender(gender) }
                    // The invite field appears only when inviteEnabled is true. The same flag is
                    // passed to auth.register, so registration sees whether the field was shown.
                    if (inviteEnabled) {
                        Spacer(Modifier.height(16.dp))
                        Text("邀请码（选填）", style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(10.dp))
                        // This field reuses flow.fieldInvalid for its error state, matching the
                        // single shared error line below.
                        OutlinedTextField(
                            value = flow.inviteCode, onValueChange = { auth.updateInviteCode(it) },
                            modifier = Modifier.fillMaxWidth().semantics { contentDescription = "邀请码（选填）" },
                            enabled = !flow.loading, isError = flow.fieldInvalid,
                            placeholder = { Text("请输入邀请码") },
                            shape = RoundedCornerShape(12.dp), colors = authFieldColors(), singleLine = true,
                        )
                    }
                    // A single error line serves the whole register form. Nickname problems only
                    // mark the field through nicknameInvalid.
                    FeedbackInlineError(flow.fieldError, Modifier.padding(top = 8.dp))
                    Spacer(Modifier.height(20.dp))
                    AuthAction("完成注册", flow.loading) {
                        focusManager.clearFocus()
                        auth.register(inviteEnabled)
                    }
                }
            }
        }
    }

    // Shown whenever auth.agreement is non-null; dismissing it calls closeAgreement. The body is
    // checked before the error, so loaded text wins if both are set. With neither set, a loading
    // message is shown. Retry reopens the same title through openAgreement.
    auth.agreement?.let { item ->
        FeedbackContentDialog(item.title, auth::closeAgreement) {
            Column {
                when {
                    item.body != null -> Text(
                        item.body,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = FeedbackStyle.bodySize,
                            lineHeight = FeedbackStyle.bodyLineHeight,
                        ),
                    )
                    item.error != null -> {
                        FeedbackInlineError(item.error)
                        TextButton(onClick = { auth.openAgreement(item.title) }) { Text("重试") }
                    }
                    else -> Text("正在获取协议正文…")
                }
            }
        }
    }
}

/**
 * Builds the phone step's fields directly in the caller's column: the phone input, the consent row
 * and the send button. The phone field's own error uses flow.fieldError. The consent row gets
 * flow.errorMessage, so consent problems outline that row rather than the field. The send action
 * itself is passed in by AuthScreen.
 */
@Composable
private fun AuthPhoneForm(
    flow: AuthFlow,
    auth: AuthViewModel,
    onSendCode: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Text("手机号码", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = flow.phone, onValueChange = { auth.updatePhone(it) },
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "手机号码" },
        enabled = !flow.loading, isError = flow.fieldInvalid,
        shape = RoundedCornerShape(12.dp), colors = authFieldColors(), singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        placeholder = { Text("请输入手机号") },
        leadingIcon = {
            Row(Modifier.padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("+86", color = scheme.onSurface, style = MaterialTheme.typography.titleSmall)
                VerticalDivider(Modifier.height(16.dp), color = scheme.outlineVariant)
            }
        },
    )
    FeedbackInlineError(flow.fieldError, Modifier.padding(top = 8.dp))
    Spacer(Modifier.height(16.dp))
    AuthConsentRow(
        checked = flow.consent,
        enabled = !flow.loading,
        onCheckedChange = { checked -> auth.updateConsent(checked) },
        onOpenAgreement = { title -> auth.openAgreement(title) },
        error = flow.errorMessage,
    )
    Spacer(Modifier.height(20.dp))
    // Worked out here from the same smsSends and phone as in the code step, so the countdown
    // carries over between the two steps.
    val sms = smsSendFeedback(auth.smsSends, flow.phone)
    // While flow.loading is true, AuthAction swaps the button for a progress row. The button is
    // enabled only when no countdown remains.
    AuthAction(sms.label("获取短信验证码"), flow.loading, enabled = sms.remainingSeconds == 0, onClick = onSendCode)
    FeedbackInlineError(sms.error, Modifier.padding(top = 8.dp))
}

/**
 * Shared colours for every auth text field. The container colour is the same whether the field is
 * focused, unfocused or disabled, and the error states use the FeedbackStyle colours.
 */
@Composable
private fun authFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    errorContainerColor = FeedbackStyle.errorBackground,
    unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
    errorBorderColor = FeedbackStyle.error,
)

/**
 * A consent checkbox row that is public and stateless. The caller owns checked and reacts through
 * onCheckedChange. Tapping anywhere on the row toggles it, while each agreement title is a
 * separate click target that passes its title to onOpenAgreement. A non-null error both outlines
 * the row and prints the message below it.
 */
@Composable
fun AuthConsentRow(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onOpenAgreement: (String) -> Unit,
    error: String? = null,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val rowShape = RoundedCornerShape(10.dp)
    val checkboxShape = RoundedCornerShape(3.dp)
    val consentStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp, letterSpacing = 0.sp, lineHeight = 20.sp)
    // A local composable, so each link captures enabled, the colour scheme and consentStyle.
    // softWrap is false so a title never breaks inside itself, and the FlowRow wraps whole titles
    // instead.
    @Composable
    fun AgreementLink(title: String) {
        Text(
            "《$title》",
            Modifier.clickable(enabled = enabled, role = Role.Button) { onOpenAgreement(title) },
            color = scheme.primary,
            softWrap = false,
            style = consentStyle,
        )
    }
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(rowShape)
                .background(Color(0xFFFFF1F5))
                .then(if (error != null) Modifier.border(1.dp, FeedbackStyle.error, rowShape) else Modifier)
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Checkbox,
                    onValueChange = onCheckedChange,
                )
                .semantics { contentDescription = "同意用户服务协议和隐私政策" }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The checkbox is drawn by hand. Its fill and border switch to the primary colour when
            // checked, and the tick appears only then.
            Box(
                Modifier
                    .size(18.dp)
                    .background(if (checked) scheme.primary else scheme.surface, checkboxShape)
                    .border(1.dp, if (checked) scheme.primary else scheme.outline, checkboxShape),
                contentAlignment = Alignment.Center,
            ) {
                if (checked) Icon(Icons.Default.Check, null, Modifier.size(14.dp), tint = scheme.onPrimary)
            }
            // The weight lets the text take all width left beside the box. The connecting word and
            // the second link are grouped in one Row so they wrap as a single unit.
            FlowRow(Modifier.weight(1f)) {
                Text("我已阅读并同意", color = scheme.onSurfaceVariant, style = consentStyle)
                AgreementLink("用户服务协议")
                Row {
                    Text("和", color = scheme.onSurfaceVariant, style = consentStyle)
                    AgreementLink("隐私政策")
                }
            }
        }
        FeedbackInlineError(error, Modifier.padding(top = 8.dp))
    }
}

/**
 * The shared frame for every step: an icon tile, the heading, the description, then a surface
 * card. The step's content goes into the card as a ColumnScope, so forms can use align and similar
 * column modifiers.
 */
@Composable
private fun AuthStepPanel(
    heading: String,
    description: String,
    horizontalPadding: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = horizontalPadding, end = horizontalPadding, top = 24.dp)
    ) {
        Box(
            Modifier
                .size(58.dp)
                .background(promotionActionGradient, RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center,
        ) { PromotionGlyph(PromotionSymbol.ShoppingBag, Modifier.size(28.dp), scheme.onPrimary) }
        Spacer(Modifier.height(20.dp))
        Text(heading, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        Text(
            description,
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, letterSpacing = 0.sp, lineHeight = 22.sp),
        )
        Spacer(Modifier.height(30.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .background(scheme.surface, MaterialTheme.shapes.medium)
                .padding(horizontal = 16.dp, vertical = 20.dp),
            content = content,
        )
    }
}

/**
 * The standard submit control. While loading, the button is replaced by a spinner and a polite
 * live-region text, so screen readers announce the busy state. onClick cannot be reached through
 * this control until loading ends.
 */
@Composable
private fun AuthAction(
    label: String,
    loading: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    if (loading) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Text("正在处理…", Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        }
    } else {
        // The enabled flag matters only here, so callers that leave it at its default get an
        // always-active button when not loading.
        PromotionAction(
            label,
            onClick,
            Modifier.fillMaxWidth(),
            enabled = enabled,
        )
    }
}
