package com.seltarix.app.ui.profile

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seltarix.app.R
import com.seltarix.app.UserGender
import com.seltarix.app.auth.AuthViewModel
import com.seltarix.app.ui.FeedbackConfirmDialog
import com.seltarix.app.ui.FeedbackContentDialog
import com.seltarix.app.ui.FeedbackInlineError
import com.seltarix.app.ui.GenderChoices
import com.seltarix.app.ui.LocalPageReadFailureHandler
import com.seltarix.app.ui.LocalSeltarixFeedback
import com.seltarix.app.ui.PromotionDetailsPage
import com.seltarix.app.ui.PromotionGuestLoginCard
import com.seltarix.app.ui.UserAvatar
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Destination.Profile(page): loads the page through ProfileState and draws it. Support and About
 * fall back to local text, so their read failures stay on the page instead of the exception page.
 */
@Composable
internal fun ProfileScreen(
    page: ProfilePage,
    profile: ProfileViewModel,
    auth: AuthViewModel,
    inviteEnabled: Boolean,
    onNavigate: (ProfilePage) -> Unit,
    onOpenSecurity: () -> Unit,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onLogoTap: () -> Unit,
    onBack: () -> Unit,
) {
    // The effect below reloads whenever the state object, the page, the sign-in status or the
    // reload counter changes.
    val state = profile.state
    val signedIn = auth.signedInPhone != null
    // This is keyed on page, so the counter restarts at 0 on every page change. Bumping it
    // restarts the LaunchedEffect, which runs loadPageAction again.
    var reload by remember(page) { mutableIntStateOf(0) }
    // With no handler provided, the empty context is used, and withContext adds nothing.
    val failureHandler = LocalPageReadFailureHandler.current ?: EmptyCoroutineContext
    LaunchedEffect(state, page, signedIn, reload) {
        // Every page except Support and About runs its load with the failure handler in its
        // context.
        val context = if (page == ProfilePage.Support || page == ProfilePage.About) EmptyCoroutineContext else failureHandler
        withContext(context) { loadPageAction(state, page, signedIn) }
    }
    // This is the shared retry for every ProfileLoaded on the page. It reloads the whole page, not
    // only the resource that failed.
    val retry = { reload += 1 }
    // Mine draws its own scrolling column with no details bar or back action, and it returns
    // before PromotionDetailsPage.
    if (page == ProfilePage.Mine) {
        ProfileMine(state, signedIn, inviteEnabled, onNavigate, onOpenSecurity, onSignIn, retry)
        return
    }
    // These pages hold text fields, so the details page is asked to keep content clear of the
    // keyboard.
    val form = page == ProfilePage.Personal || page == ProfilePage.Withdraw || page.payoutMethod != null
    PromotionDetailsPage(page.title, onBack, avoidKeyboard = form) {
        when (page) {
            // This branch is never reached because of the early return above. It stays so the when
            // covers every page.
            ProfilePage.Mine -> Unit
            ProfilePage.Personal -> ProfileLoaded(state.member, retry) { ProfilePersonal(state, it) }
            ProfilePage.Wallet -> ProfileLoaded(state.wallet, retry) { ProfileWallet(it, onNavigate) }
            ProfilePage.Income -> ProfileIncome(state, retry)
            ProfilePage.Withdraw -> ProfileWithdraw(state, onNavigate, retry)
            ProfilePage.WithdrawalRecords -> ProfileWithdrawals(state, retry)
            ProfilePage.Accounts -> ProfileLoaded(state.accounts, retry) { ProfileAccounts(state, it, onNavigate) }
            ProfilePage.AlipayAccount, ProfilePage.WechatAccount ->
                ProfileLoaded(state.accounts, retry) { ProfilePayoutEditor(state, it, page.payoutMethod!!, onBack) }
            ProfilePage.Invite -> ProfileLoaded(state.invite, retry) { ProfileInvite(it, onNavigate) }
            ProfilePage.InviteCode -> ProfileLoaded(state.invite, retry) { ProfileInviteCodePage(it) }
            ProfilePage.Invitations -> ProfileLoaded(state.invitations, retry, ProfileScreenComposables.invitationsContent)
            ProfilePage.Rewards -> ProfileLoaded(state.rewards, retry, ProfileScreenComposables.rewardsContent)
            ProfilePage.Messages -> ProfileLoaded(state.messages, retry, ProfileScreenComposables.messagesContent)
            // Settings is drawn without ProfileLoaded and manages its own loading state.
            ProfilePage.Settings -> ProfileSettings(state, onSignOut)
            ProfilePage.Security -> ProfileLoaded(state.security, retry) { ProfileSecurity(it, onOpenSecurity) }
            // Support gets no loading or failure view and always draws supportForDisplay.
            ProfilePage.Support -> ProfileSupport(state.supportForDisplay)
            // Help reads only the local FAQ, so it needs no loaded resource.
            ProfilePage.Help -> ProfileCard { ProfileArticles(LocalProfileContent.faq) }
            // state.about.value may still be absent while loading or after a failure. The page is
            // drawn regardless.
            ProfilePage.About -> ProfileAbout(aboutDetailsForDisplay(stringResource(R.string.app_name), state.about.value), onLogoTap)
            ProfilePage.Tutorials -> ProfileTutorials()
        }
    }
}

/** Draws a resource: a loading text, its failure with a retry button, or its content. */
@Composable
private fun <T> ProfileLoaded(resource: ProfileResource<T>, onRetry: () -> Unit, content: @Composable (T) -> Unit) {
    // Each state of the resource maps to exactly one view, so content runs only with a ready
    // value.
    when (val load = resource.result) {
        ProfileLoad.Loading -> Text("加载中…", Modifier.fillMaxWidth().padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        is ProfileLoad.Failed -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The failure message is shown as given, with no fallback text.
            Text(load.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedButton(onRetry, content = ProfileScreenComposables.loadRetryLabel)
        }
        is ProfileLoad.Ready -> content(load.value)
    }
}

/**
 * This is the profile home page. A guest sees a sign-in card; a signed-in member sees their
 * details and earnings. The menu rows appear either way.
 */
@Composable
private fun ProfileMine(
    state: ProfileState,
    signedIn: Boolean,
    inviteEnabled: Boolean,
    onNavigate: (ProfilePage) -> Unit,
    onOpenSecurity: () -> Unit,
    onSignIn: () -> Unit,
    retry: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(ProfilePage.Mine.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        if (!signedIn) {
            PromotionGuestLoginCard("登录 / 注册", "登录后查看收益、提现与邀请", onSignIn)
        } else {
            // The member resource is only drawn when signed in, and its failure offers the
            // page-wide retry.
            ProfileLoaded(state.member, retry) { member ->
                ProfileCard {
                    Row(Modifier.fillMaxWidth().clickable { onNavigate(ProfilePage.Personal) }, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        UserAvatar(true, Modifier.size(56.dp), member.gender)
                        Column(Modifier.weight(1f)) {
                            Text(member.nickname, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            Text(member.maskedPhone, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        ProfileChevron()
                    }
                }
                // Only the available and today metrics navigate. A null monthOrders shows "—"
                // instead of a number.
                SummaryMetrics(
                    ProfileMetricItem("累计收益", member.earnings.totalIncomeFen.profileMoney()),
                    ProfileMetricItem("可提现", member.earnings.availableFen.profileMoney()) { onNavigate(ProfilePage.Wallet) },
                    ProfileMetricItem("今日收益", member.earnings.todayIncomeFen.profileMoney()) { onNavigate(ProfilePage.Income) },
                    ProfileMetricItem("本月订单", member.earnings.monthOrders?.toString() ?: "—"),
                )
            }
        }
        // The invite banner needs both a signed-in user and the invite feature to be enabled.
        if (signedIn && inviteEnabled) {
            ProfileGradient(Modifier.clickable { onNavigate(ProfilePage.Invite) }, ProfileScreenComposables.mineInviteBanner)
        }
        ProfileCard {
            ProfileMenuRow(ProfilePage.Wallet.title, Icons.Default.AccountBox) { onNavigate(ProfilePage.Wallet) }
            ProfileMenuRow(ProfilePage.Income.title, Icons.Default.DateRange) { onNavigate(ProfilePage.Income) }
            ProfileMenuRow(ProfilePage.WithdrawalRecords.title, Icons.AutoMirrored.Default.List) { onNavigate(ProfilePage.WithdrawalRecords) }
            ProfileMenuRow(ProfilePage.Accounts.title, Icons.Default.ShoppingCart) { onNavigate(ProfilePage.Accounts) }
            ProfileMenuRow(ProfilePage.Messages.title, Icons.Default.Notifications) { onNavigate(ProfilePage.Messages) }
        }
        ProfileCard {
            ProfileMenuRow(ProfilePage.Tutorials.title, Icons.Default.Star) { onNavigate(ProfilePage.Tutorials) }
            ProfileMenuRow(ProfilePage.Help.title, Icons.Default.Info) { onNavigate(ProfilePage.Help) }
            ProfileMenuRow(ProfilePage.Support.title, Icons.Default.Call) { onNavigate(ProfilePage.Support) }
            ProfileMenuRow(ProfilePage.About.title, Icons.Default.Info) { onNavigate(ProfilePage.About) }
            // Security calls onOpenSecurity directly instead of navigating to
            // ProfilePage.Security.
            ProfileMenuRow(ProfilePage.Security.title, Icons.Default.Lock, onOpenSecurity)
            ProfileMenuRow(ProfilePage.Settings.title, Icons.Default.Settings) { onNavigate(ProfilePage.Settings) }
        }
    }
}

/**
 * Nickname and gender edits for the loaded member.
 */
@Composable
private fun ProfilePersonal(state: ProfileState, member: MemberDetails) {
    val feedback = LocalSeltarixFeedback.current
    val scope = rememberCoroutineScope()
    // Null means the field is untouched, so it shows member.nickname and follows reloaded values
    // until the user types.
    val draft = remember { mutableStateOf<String?>(null) }
    val nicknameError = remember { mutableStateOf<String?>(null) }
    val genderDraft = remember { mutableStateOf<UserGender?>(null) }
    val genderError = remember { mutableStateOf<String?>(null) }
    UserAvatar(true, Modifier.size(64.dp), member.gender)
    ProfileCard {
        Text("手机号  ${member.maskedPhone}")
        OutlinedTextField(
            value = draft.value ?: member.nickname,
            onValueChange = { draft.value = it },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            label = ProfileScreenComposables.nicknameLabel,
            isError = nicknameError.value != null,
            supportingText = nicknameError.value?.let { { Text(it) } },
            singleLine = true,
        )
        // Saving an untouched field sends the current nickname unchanged.
        ProfileButton("保存昵称") {
            scope.launch { saveNicknameAction(state, draft.value ?: member.nickname, feedback, nicknameError, draft) }
        }
    }
    ProfileCard {
        Text("性别", Modifier.padding(bottom = 8.dp))
        // The choices are disabled while a member action runs. genderDraft shows the tapped gender
        // before the save finishes.
        GenderChoices(genderDraft.value ?: member.gender, !state.memberAction.running) { gender ->
            genderDraft.value = gender
            // Every tap saves at once; there is no separate save button for gender.
            scope.launch { saveGenderAction(state, gender, feedback, genderError, genderDraft) }
        }
        FeedbackInlineError(genderError.value, Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun ProfileWallet(wallet: WalletSummary, onNavigate: (ProfilePage) -> Unit) {
    // The brush is remembered so it is not rebuilt on each recomposition.
    val brush = remember { WalletGradientBrush(135.0, Color(0xFFF6004C), Color(0xFFFF8A65)) }
    Column(Modifier.fillMaxWidth().background(brush, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("可提现余额", color = Color.White)
        Text(wallet.availableFen.profileMoney(), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text("最低提现金额 ${wallet.minimumWithdrawalFen.profileMoney()}", color = Color.White, style = MaterialTheme.typography.bodySmall)
    }
    SummaryMetrics(
        ProfileMetricItem("累计收益", wallet.totalIncomeFen.profileMoney()),
        ProfileMetricItem("待结算", wallet.pendingIncomeFen.profileMoney()),
    )
    ProfileButton("去提现") { onNavigate(ProfilePage.Withdraw) }
    ProfileCard {
        ProfileMenuRow(ProfilePage.Income.title, Icons.Default.DateRange) { onNavigate(ProfilePage.Income) }
        ProfileMenuRow(ProfilePage.WithdrawalRecords.title, Icons.AutoMirrored.Default.List) { onNavigate(ProfilePage.WithdrawalRecords) }
        ProfileMenuRow(ProfilePage.Accounts.title, Icons.Default.ShoppingCart) { onNavigate(ProfilePage.Accounts) }
    }
}

@Composable
private fun ProfileIncome(state: ProfileState, retry: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // selectIncomePeriod runs first, then retry bumps the reload key, so the next load uses
        // the new period.
        IncomePeriod.entries.forEach { period ->
            FilterChip(state.incomePeriod == period, { state.selectIncomePeriod(period); retry() }, { Text(ProfileIncomePeriodLabel[period]) })
        }
    }
    ProfileLoaded(state.income, retry) { income ->
        SummaryMetrics(
            ProfileMetricItem("累计收益", income.summary.totalIncomeFen.profileMoney()),
            ProfileMetricItem("待结算", income.summary.pendingIncomeFen.profileMoney()),
            ProfileMetricItem("可提现", income.summary.availableFen.profileMoney()),
        )
        ProfileCard {
            // An empty list shows the placeholder and no rows.
            if (income.records.isEmpty()) Text("暂无收益记录")
            // A divider goes only between rows, never before the first.
            income.records.forEachIndexed { index, record ->
                if (index > 0) ProfileDivider()
                ProfileRecord(record.title, record.timeLabel) { ProfileRecordAmount("+${record.amountFen.profileMoney()}") }
            }
        }
    }
}

/**
 * The withdrawal form. The amount is checked locally, the user confirms in a dialog, and only then
 * is the request submitted.
 */
@Composable
private fun ProfileWithdraw(state: ProfileState, onNavigate: (ProfilePage) -> Unit, retry: () -> Unit) {
    val scope = rememberCoroutineScope()
    val withdrawalToConfirm = remember { mutableStateOf<WithdrawalConfirmation?>(null) }
    val withdrawalDialogError = remember { mutableStateOf<String?>(null) }
    val withdrawalError = remember { mutableStateOf<String?>(null) }
    val wallet = state.wallet.value
    // This draws the loading or failure state of the wallet; the form itself is drawn below from
    // the same value.
    ProfileLoaded(state.wallet, retry, ProfileScreenComposables.noWalletContent)
    // The amount field appears only once a wallet value exists.
    if (wallet != null) {
        ProfileCard {
            Text("可提现余额 ${wallet.availableFen.profileMoney()}")
            Text("最低提现金额 ${wallet.minimumWithdrawalFen.profileMoney()}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = state.amountInput,
                onValueChange = { state.amountInput = it },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                label = { Text("提现金额") },
                trailingIcon = { TextButton({ state.fillAvailableAmount(wallet.availableFen ?: 0L) }) { Text("全部提现") } },
                singleLine = true,
            )
        }
    }
    ProfileCard {
        Text("收款账户", fontWeight = FontWeight.Bold)
        ProfileLoaded(state.accounts, retry) { accounts ->
            accounts.accounts.forEach { account ->
                Row(Modifier.fillMaxWidth().clickable { state.selectPayoutAccount(account) }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(state.selectedPayoutAccount == account, { state.selectPayoutAccount(account) }, enabled = account.registered)
                    Text("${account.label} ${account.maskedAccount ?: "未设置"}", Modifier.weight(1f))
                    if (!account.registered) {
                        TextButton({
                            // This passes true, while the Accounts page passes false for the same
                            // editor.
                            state.openPayoutEditor(true)
                            onNavigate(ProfilePage.accountEditor(account.method))
                        }) { Text("去设置") }
                    }
                }
            }
        }
    }
    FeedbackInlineError(withdrawalError.value)
    // The result query is offered only while a withdrawal is pending.
    if (state.pendingWithdrawal != null) {
        ProfileButton("查询提现结果") { scope.launch { checkWithdrawalAndNavigate(state, onNavigate, withdrawalError) } }
    }
    ProfileButton("提现") {
        // This clears the previous error so a stale message does not stay beside a new attempt.
        withdrawalError.value = null
        // A null amount means the input was rejected against the range from the minimum up to the
        // available balance. A null availableFen counts as zero.
        val amount = wallet?.let { withdrawalAmountInFen(state.amountInput, it.availableFen ?: 0L, it.minimumWithdrawalFen) }
        val account = state.selectedPayoutAccount
        // The checks run in order: wallet, then amount, then account. Only the first failing one
        // is reported.
        when {
            wallet == null -> Unit
            amount == null -> withdrawalError.value =
                "提现金额需在 ${wallet.minimumWithdrawalFen.profileMoney()} 至 ${wallet.availableFen.profileMoney()} 之间。"
            account == null -> withdrawalError.value = "请选择收款账户。"
            else -> {
                // This clears any error from an earlier dialog before a new confirmation opens.
                withdrawalDialogError.value = null
                withdrawalToConfirm.value = WithdrawalConfirmation(amount, account)
            }
        }
    }
    // The dialog stays open while a confirmation is held. It shows busy while the withdrawal
    // action runs.
    withdrawalToConfirm.value?.let { confirmation ->
        FeedbackConfirmDialog(
            title = "确认提现",
            message = "提现 ${confirmation.amountFen.profileMoney()} 至${confirmation.account.label} ${confirmation.account.maskedAccount.orEmpty()}",
            onDismiss = { withdrawalToConfirm.value = null },
            onConfirm = {
                scope.launch {
                    // The amount and account passed are the ones captured at confirmation, not the
                    // current input.
                    submitWithdrawalAndNavigate(
                        state, confirmation, onNavigate, confirmation.amountFen, confirmation.account,
                        withdrawalToConfirm, withdrawalDialogError, withdrawalError,
                    )
                }
            },
            busy = state.withdrawalAction.running,
            error = withdrawalDialogError.value,
        )
    }
}

@Composable
private fun ProfileWithdrawals(state: ProfileState, retry: () -> Unit) {
    // The leading null is the "all" filter. Each choice also reloads the page so the list matches
    // the filter.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        (listOf(null) + WithdrawalStatus.entries).forEach { status ->
            FilterChip(state.withdrawalFilter == status, { state.selectWithdrawalFilter(status); retry() }, { Text(status?.filterLabel ?: "全部") })
        }
    }
    ProfileLoaded(state.withdrawals, retry) { records ->
        ProfileCard {
            if (records.isEmpty()) Text("暂无提现记录")
            records.forEachIndexed { index, record ->
                if (index > 0) ProfileDivider()
                // The completion time is shown when present; otherwise the record's own time is
                // used.
                ProfileRecord("提现至${record.method?.label.orEmpty()} ${record.maskedAccount.orEmpty()}", record.completedTimeLabel ?: record.timeLabel) {
                    Column(horizontalAlignment = Alignment.End) {
                        ProfileRecordAmount(record.amountFen.profileMoney())
                        // Only COMPLETED gets the positive colour; every other status is shown as
                        // not positive.
                        ProfileStatus(record.status.label, record.status == WithdrawalStatus.COMPLETED)
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfileAccounts(state: ProfileState, accounts: PayoutAccounts, onNavigate: (ProfilePage) -> Unit) {
    ProfileCard {
        accounts.accounts.forEachIndexed { index, account ->
            if (index > 0) ProfileDivider()
            ProfileRecord(account.label, account.maskedAccount ?: "未设置") {
                TextButton({
                    // This passes false, while the withdraw page passes true for the same editor.
                    state.openPayoutEditor(false)
                    onNavigate(ProfilePage.accountEditor(account.method))
                }) { Text(if (account.registered) "修改" else "去设置") }
            }
        }
    }
}

@Composable
private fun ProfilePayoutEditor(state: ProfileState, accounts: PayoutAccounts, method: PayoutMethod, onSaved: () -> Unit) {
    // If no account matches the method, nothing is drawn.
    val account = accounts.accounts.firstOrNull { it.method == method } ?: return
    val scope = rememberCoroutineScope()
    // The input starts empty instead of holding the masked current account.
    val inputState = remember { mutableStateOf("") }
    // An empty string means no error; any other text marks the field and is shown below it.
    val errorState = remember { mutableStateOf("") }
    ProfileCard {
        Text("当前账号：${account.maskedAccount ?: "未设置"}")
        OutlinedTextField(
            value = inputState.value,
            onValueChange = { inputState.value = it },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            label = { Text("${method.label}账号") },
            isError = errorState.value.isNotEmpty(),
            supportingText = errorState.value.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
            singleLine = true,
        )
        // The caller passes its back action as onSaved, so a successful save can leave the editor.
        ProfileButton("保存") { scope.launch { ProfilePayoutSaveJob(state, account, onSaved, inputState, errorState)() } }
    }
}

@Composable
private fun ProfileInviteCodePage(invite: InviteDetails) {
    val clipboard = LocalClipboard.current
    val feedback = LocalSeltarixFeedback.current
    val appName = stringResource(R.string.app_name)
    val scope = rememberCoroutineScope()
    // The copy runs in a coroutine with the app name and the copied value.
    ProfileInviteCode(invite) { value -> scope.launch { copyToClipboard(clipboard, appName, value, feedback) } }
}

@Composable
private fun ProfileSettings(state: ProfileState, onSignOut: () -> Unit) {
    val context = LocalContext.current
    val feedback = LocalSeltarixFeedback.current
    val scope = rememberCoroutineScope()
    // The cache covers internal and external cache dirs. listOfNotNull drops the external one when
    // it is unavailable.
    val cache = remember(context) { ProfileCache { listOfNotNull(context.cacheDir, context.externalCacheDir) } }
    // This is a fresh size resource per cache instance.
    val cacheSize = remember(cache) { ProfileResource<Long>() }
    val clearingCache = remember { mutableStateOf(false) }
    val clearCacheError = remember { mutableStateOf<String?>(null) }
    val action = remember { mutableStateOf<SettingsAction?>(null) }
    var cacheReload by remember { mutableIntStateOf(0) }
    // This reruns the size calculation when retry bumps cacheReload.
    LaunchedEffect(cacheSize, cacheReload) { cacheSize.load(ProfileCacheSizeFunction(cache)::invoke) }
    ProfileCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("消息通知", Modifier.weight(1f))
            Switch(
                checked = state.notificationEnabledForDisplay,
                onCheckedChange = { enabled -> scope.launch { ProfileNotificationToggle(state, enabled, feedback)() } },
                enabled = state.notificationPreference.value != null && !state.notificationAction.running,
            )
        }
        ProfileDivider()
        Row(Modifier.fillMaxWidth().clickable { action.value = SettingsAction.ClearCache }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("清除缓存", Modifier.weight(1f))
            when (val size = cacheSize.result) {
                ProfileLoad.Loading -> Text("计算中…")
                is ProfileLoad.Ready -> Text(Formatter.formatShortFileSize(context, size.value))
                is ProfileLoad.Failed -> TextButton({ cacheReload += 1 }, content = ProfileScreenComposables.cacheSizeRetryLabel)
            }
        }
    }
    ProfileButton("退出登录") { action.value = SettingsAction.Logout }
    // A single action state means at most one confirm dialog is open at a time.
    when (action.value) {
        SettingsAction.ClearCache -> FeedbackConfirmDialog(
            title = "清除缓存",
            message = "确定清除本机缓存吗？",
            onDismiss = {
                action.value = null
                clearCacheError.value = null
            },
            onConfirm = { scope.launch { ProfileCacheClearJob(cache, cacheSize, feedback, clearingCache, clearCacheError, action)() } },
            busy = clearingCache.value,
            error = clearCacheError.value,
        )
        // This clears the dialog before signing out so it cannot reappear afterwards.
        SettingsAction.Logout -> FeedbackConfirmDialog(
            title = "退出登录",
            message = "确定退出当前账号吗？",
            onDismiss = { action.value = null },
            onConfirm = {
                action.value = null
                onSignOut()
            },
        )
        null -> Unit
    }
}

@Composable
private fun ProfileSecurity(security: MemberSecurity, onOpenSecurity: () -> Unit) {
    ProfileCard {
        Text("绑定手机号  ${security.maskedPhone}")
        // Every listed action opens the same security flow.
        security.actions.forEach { ProfileMenuRow(it.label, Icons.Default.Lock, onOpenSecurity) }
        if (security.actionMessage.isNotBlank()) Text(security.actionMessage, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ProfileSupport(support: SupportDetails) {
    ProfileCard {
        Text(support.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // Blank hours are left out instead of drawn as an empty line.
        if (support.hours.isNotBlank()) Text(support.hours, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(support.message, Modifier.padding(top = 6.dp))
    }
    ProfileCard {
        Text("常见问题", fontWeight = FontWeight.Bold)
        ProfileArticles(support.faq)
    }
}

@Composable
private fun ProfileArticles(articles: List<ProfileArticle>) {
    articles.forEachIndexed { index, article ->
        if (index > 0) ProfileDivider()
        Column(Modifier.padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(article.title, fontWeight = FontWeight.Bold)
            Text(article.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun ProfileAbout(about: AboutDetails, onLogoTap: () -> Unit) {
    var shown by remember { mutableStateOf<ProfileArticle?>(null) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ProfileImage(R.drawable.seltarix_logo, Modifier.size(72.dp).clickable(onClick = onLogoTap))
        Text(about.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(about.tagline, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    ProfileCard {
        about.documents.forEach { document -> ProfileMenuRow(document.title, Icons.Default.Info) { shown = document } }
    }
    // The tapped document is looked up again by title so a reloaded body is shown. If it is no
    // longer listed, the captured copy is used, and a blank body shows a placeholder.
    shown?.let { s -> about.documents.firstOrNull { it.title == s.title } ?: s }?.let { FeedbackContentDialog(it.title, it.body.ifBlank { "暂无内容" }) { shown = null } }
}

@Composable
private fun ProfileTutorials() {
    LocalProfileContent.tutorials.forEach { tutorial ->
        ProfileCard {
            Text(tutorial.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(tutorial.subtitle, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            Text(tutorial.text, Modifier.padding(top = 6.dp))
        }
    }
}
