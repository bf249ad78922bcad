package com.seltarix.app.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.seltarix.app.auth.AuthViewModel
import com.seltarix.app.auth.maskAuthPhone
import com.seltarix.app.ui.LocalPageReadFailureHandler
import com.seltarix.app.ui.LocalSeltarixFeedback
import com.seltarix.app.ui.PromotionAction
import com.seltarix.app.ui.PromotionActionStyle
import com.seltarix.app.ui.PromotionDetailsPage
import com.seltarix.app.ui.smsSendFeedback
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Destination.AccountSecurity: the masked phone with the actions the server allows, then one
 * screen per [SecurityStep] of the running [SecurityFlowState]. A changed phone reaches both view
 * models. A closed account clears the local session at once (the server has ended it) and shows
 * its result; leaving the result finishes the sign-out through [onSignOut].
 */
@Composable
internal fun AccountSecurityScreen(
    profile: ProfileViewModel,
    auth: AuthViewModel,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
) {
    val flow = profile.securityFlow
    val scope = rememberCoroutineScope()
    val back: () -> Unit = {
        when {
            flow == null -> onBack()
            flow.backWithinFlow() -> Unit
            flow.step == SecurityStep.CancellationResult -> {
                profile.discardSecurityFlow()
                onSignOut()
            }
            else -> profile.discardSecurityFlow()
        }
    }
    BackHandler(enabled = flow != null, onBack = back)
    PromotionDetailsPage(title = flow?.action?.label ?: ProfilePage.Security.title, onBack = back, avoidKeyboard = true) {
        if (flow == null) SecurityOverview(profile, auth) else SecuritySteps(flow, scope, back)
    }
    val confirmation = flow?.confirmation
    if (flow != null && confirmation != null) SecurityConfirmationDialog(flow, confirmation, scope, profile, auth)
}

@Composable
private fun SecuritySteps(flow: SecurityFlowState, scope: CoroutineScope, back: () -> Unit) {
    val feedback = LocalSeltarixFeedback.current
    val send = { scope.launch { sendCodeAction(flow, feedback) }; Unit }
    val next = { scope.launch { advanceAction(flow, feedback) }; Unit }
    when (flow.step) {
        SecurityStep.VerifyOldPhone -> {
            SecurityHint("先验证原手机号 ${flow.maskedPhone}")
            SecurityCodeField(flow, send)
            PromotionAction("下一步", onClick = next, enabled = !flow.busy)
        }
        SecurityStep.VerifyNewPhone -> {
            SecurityHint("请输入新手机号并验证")
            OutlinedTextField(
                value = flow.newPhone,
                onValueChange = ChangeNewPhoneRef(flow),
                label = { Text("新手机号") },
                isError = flow.phoneError != null,
                supportingText = flow.phoneError?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            SecurityCodeField(flow, send)
            PromotionAction("下一步", onClick = next, enabled = !flow.busy)
        }
        SecurityStep.PhoneChanged -> {
            SecurityHint("手机号已修改为 ${flow.receiptPhone.orEmpty()}")
            PromotionAction("完成", onClick = back)
        }
        SecurityStep.CancellationNotice -> {
            SecurityHint(
                "注销后，账户资料、收益与订单记录将无法恢复；" +
                    "存在处理中的提现等事项时无法注销。",
            )
            Row(
                Modifier.fillMaxWidth().toggleable(
                    value = flow.acknowledged,
                    enabled = !flow.busy,
                    role = Role.Checkbox,
                    onValueChange = ChangeAcknowledgementRef(flow),
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = flow.acknowledged, onCheckedChange = null)
                Text("我已阅读并同意注销须知")
            }
            flow.acknowledgementError?.let { SecurityError(it) }
            PromotionAction("下一步", onClick = next, enabled = !flow.busy)
        }
        SecurityStep.CancellationBlocked -> {
            SecurityHint("暂时无法注销账户：")
            flow.blockers.forEach { blocker ->
                Column {
                    Text(blocker.title, fontWeight = FontWeight.SemiBold)
                    Text(blocker.message, style = MaterialTheme.typography.bodySmall)
                }
            }
            PromotionAction("重新检查", onClick = next, enabled = !flow.busy)
        }
        SecurityStep.VerifyCancellation -> {
            SecurityHint("验证码将发送至 ${flow.maskedPhone}")
            SecurityCodeField(flow, send)
            PromotionAction("下一步", onClick = next, enabled = !flow.busy)
        }
        SecurityStep.CancellationResult -> {
            SecurityHint(
                if (flow.cancellationStatus == AccountCancellationStatus.Completed) "账户已注销"
                else "注销申请已提交，审核后完成",
            )
            PromotionAction("完成", onClick = back)
        }
    }
}

@Composable
private fun SecurityConfirmationDialog(
    flow: SecurityFlowState,
    confirmation: SecurityConfirmation,
    scope: CoroutineScope,
    profile: ProfileViewModel,
    auth: AuthViewModel,
) {
    val feedback = LocalSeltarixFeedback.current
    AlertDialog(
        onDismissRequest = flow::dismissConfirmation,
        title = {
            Text(
                if (confirmation == SecurityConfirmation.PhoneChange) "确认修改手机号"
                else "确认注销账户",
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (confirmation == SecurityConfirmation.PhoneChange) {
                        "绑定手机号将修改为 ${maskAuthPhone(flow.newPhone)}"
                    } else {
                        "注销后账户将无法恢复"
                    },
                )
                flow.actionError?.let { SecurityError(it) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        confirmAction(
                            flow,
                            feedback,
                            onPhoneChanged = { receipt ->
                                profile.state.updateBoundPhone(receipt.maskedPhone)
                                auth.updateBoundPhone(receipt.phone)
                            },
                            onAccountCancelled = {
                                auth.clearLocalSession()
                                profile.resetSession()
                            },
                        )
                    }
                },
                enabled = !flow.busy,
            ) { Text("确认") }
        },
        dismissButton = { TextButton(onClick = flow::dismissConfirmation, enabled = !flow.busy) { Text("取消") } },
    )
}

@Composable
private fun SecurityOverview(profile: ProfileViewModel, auth: AuthViewModel) {
    val state = profile.state
    val signedIn = auth.signedInPhone != null
    val failureHandler = LocalPageReadFailureHandler.current ?: EmptyCoroutineContext
    LaunchedEffect(state, signedIn) {
        withContext(failureHandler) { state.loadPage(ProfilePage.Security, signedIn) }
    }
    when (val load = state.security.result) {
        ProfileLoad.Loading -> SecurityHint("加载中…")
        is ProfileLoad.Failed -> SecurityError(load.message)
        is ProfileLoad.Ready -> {
            Text("绑定手机号", style = MaterialTheme.typography.bodySmall)
            Text(load.value.maskedPhone, style = MaterialTheme.typography.titleLarge)
            load.value.actions.forEach { action ->
                PromotionAction(
                    action.label,
                    onClick = { auth.signedInPhone?.let { profile.startSecurityFlow(it, action) } },
                    style = if (action == MemberSecurityAction.CloseAccount) PromotionActionStyle.Outline else PromotionActionStyle.Primary,
                )
            }
            if (load.value.actionMessage.isNotBlank()) SecurityHint(load.value.actionMessage)
        }
    }
}

@Composable
private fun SecurityCodeField(flow: SecurityFlowState, onSend: () -> Unit) {
    val sms = smsSendFeedback(flow.smsSends, flow.smsRecipient)
    OutlinedTextField(
        value = flow.code,
        onValueChange = ChangeCodeRef(flow),
        label = { Text("验证码") },
        isError = flow.codeError != null,
        supportingText = (flow.codeError ?: sms.error)?.let { { Text(it) } },
        trailingIcon = {
            TextButton(onClick = onSend, enabled = !flow.busy && sms.remainingSeconds == 0) {
                Text(sms.label("获取验证码"))
            }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun SecurityHint(text: String) {
    Text(text, modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
private fun SecurityError(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}
