/*
 * Holds the data and actions for the profile and wallet screens on top of an ApiClient. Each
 * page's data lives in a ProfileResource that loadPage fills, and most edits run through a
 * ProfileAction and then replace the matching resource with the server's reply. Withdrawal is the
 * most involved path: submitWithdrawal creates or reuses a WithdrawalAttempt with an idempotency
 * key, and after an uncertain failure keeps it pending so the request can be looked up by that key
 * before another submission. On success it invalidates wallet, member and withdrawal data and
 * clears the form, and takeWithdrawalSuccess reports that once. Top-level helpers check payout
 * account text and convert a yuan amount string to fen.
 */
package com.seltarix.app.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.seltarix.app.UserGender
import com.seltarix.app.network.ApiClient
import com.seltarix.app.network.ApiException
import com.seltarix.app.ui.formatYuan
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

internal class ProfileState(private val api: ApiClient) {
    /**
     * member is the only resource created with loadOnceUntilRefresh set.
     */
    val member = ProfileResource<MemberDetails>(loadOnceUntilRefresh = true)
    val notificationPreference = ProfileResource<Boolean>()
    val security = ProfileResource<MemberSecurity>()
    val wallet = ProfileResource<WalletSummary>()
    val income = ProfileResource<WalletIncome>()
    val accounts = ProfileResource<PayoutAccounts>()
    val withdrawals = ProfileResource<List<WithdrawalRecord>>()
    val invite = ProfileResource<InviteDetails>()
    val invitations = ProfileResource<InvitationHistory>()
    val rewards = ProfileResource<RewardHistory>()
    val messages = ProfileResource<List<ProfileMessage>>()
    val support = ProfileResource<SupportDetails>()
    val about = ProfileResource<AboutDetails>()

    /**
     * Only selectIncomePeriod changes this, and it invalidates income first so the next Income
     * load uses the new period.
     */
    var incomePeriod by mutableStateOf(IncomePeriod.TODAY); private set
    var withdrawalFilter by mutableStateOf<WithdrawalStatus?>(null); private set
    var amountInput by mutableStateOf("")
    /**
     * Only the method is stored; selectedPayoutAccount resolves it against the current accounts on
     * each read, so it becomes null once that method has no registered account.
     */
    private var selectedPayoutMethod by mutableStateOf<PayoutMethod?>(null)
    /**
     * An attempt whose outcome is unknown; pendingResultChecked turns true only after a lookup by
     * key found no record, which allows the same attempt to be sent again.
     */
    var pendingWithdrawal by mutableStateOf<WithdrawalAttempt?>(null); private set
    var pendingResultChecked by mutableStateOf(false); private set

    val memberAction = ProfileAction()
    val notificationAction = ProfileAction()
    val payoutAction = ProfileAction()
    val withdrawalAction = ProfileAction()
    /**
     * A plain field rather than Compose state; set by markWithdrawalSubmitted and read and cleared
     * by takeWithdrawalSuccess.
     */
    private var withdrawalSubmitted = false
    private var selectAccountOnSave = false

    /**
     * Shows LocalProfileContent.support until the server copy has loaded.
     */
    val supportForDisplay get() = support.value ?: LocalProfileContent.support

    val notificationEnabledForDisplay get() = notificationPreference.value ?: false

    suspend fun loadPage(page: ProfilePage, signedIn: Boolean) {
        // Signed-out callers get only pages where isAccessible(false, false) holds, and even then
        // Mine and Personal skip the member load.
        if (!signedIn && !page.isAccessible(false, false)) return
        when (page) {
            ProfilePage.Mine, ProfilePage.Personal -> if (signedIn) {
                member.load {
                    memberRequest("/api/profile").readMember()
                }
            }

            ProfilePage.Wallet -> loadWallet()
            ProfilePage.Income -> income.load {
                api.request(
                    "/api/wallet/income",
                    query = mapOf("period" to incomePeriod.name),
                    authenticated = true,
                ).readIncome()
            }

            // Wallet and accounts load concurrently, and coroutineScope returns only after both
            // finish.
            ProfilePage.Withdraw -> coroutineScope {
                launch { loadWallet() }
                loadAccounts()
            }

            ProfilePage.Accounts, ProfilePage.AlipayAccount, ProfilePage.WechatAccount -> loadAccounts()
            ProfilePage.WithdrawalRecords -> withdrawals.load {
                api.request(
                    "/api/wallet/withdrawals",
                    query = withdrawalFilter?.let { mapOf("status" to it.name)
                    } ?: emptyMap(),
                    authenticated = true,
                ).readWithdrawals()
            }
            ProfilePage.Invite, ProfilePage.InviteCode -> invite.load { memberRequest("/api/profile/invite").readInvite() }
            ProfilePage.Invitations -> invitations.load {
                memberRequest("/api/profile/invitations").readInvitations()
            }

            ProfilePage.Rewards -> rewards.load {
                memberRequest("/api/profile/invitation-rewards").readRewards()
            }

            ProfilePage.Messages -> messages.load { memberRequest("/api/profile/messages").readMessages() }
            ProfilePage.Settings -> notificationPreference.load {
                memberRequest("/api/profile/settings").readNotificationEnabled()
            }

            ProfilePage.Security -> security.load {
                memberRequest("/api/profile/security").readSecurity()
            }

            // These pages load nothing.
            ProfilePage.Tutorials,
            ProfilePage.Help,
                -> Unit

            ProfilePage.Support -> support.load { api.request("/api/content/support").readSupport() }
            ProfilePage.About -> about.load { api.request("/api/content/about").readAbout() }
        }
    }

    suspend fun saveNickname(value: String, reportError: (String) -> Unit) =
        saveMemberField("nickname", value.trim(), reportError)

    suspend fun saveGender(value: UserGender, reportError: (String) -> Unit) =
        saveMemberField("gender", value.apiValue, reportError)

    fun updateBoundPhone(maskedPhone: String) {
        // When a resource is already loaded, the phone is patched locally without a request;
        // otherwise it is invalidated so the next load fetches it.
        member.value?.let { member.replace(it.copy(maskedPhone = maskedPhone)) } ?: member.invalidate()
        security.value?.let { security.replace(it.copy(maskedPhone = maskedPhone)) }
            ?: security.invalidate()
    }

    /**
     * Sends a PATCH with a single field and stores the member the server returns, not the local
     * value, so any server-side change to the value shows up.
     */
    private suspend fun saveMemberField(
        field: String,
        value: String,
        reportError: (String) -> Unit,
    ): Boolean = memberAction.run(reportError) {
        val response = memberRequest(
            "/api/profile",
            method = "PATCH",
            body = JSONObject().put(field, value),
        )
        member.replace(response.readMember())
    }

    suspend fun setNotifications(enabled: Boolean, reportError: (String) -> Unit) =
        notificationAction.run(reportError) {
            val response = memberRequest(
                "/api/profile/settings",
                method = "PATCH",
                body = JSONObject().put("notificationEnabled", enabled),
            )
            notificationPreference.replace(response.readNotificationEnabled())
        }

    fun selectPayoutAccount(account: PayoutAccount) {
        // An unregistered account is ignored and the current selection stays.
        if (account.registered) selectedPayoutMethod = account.method
    }

    fun openPayoutEditor(fromWithdrawal: Boolean) {
        selectAccountOnSave = fromWithdrawal
    }

    suspend fun savePayoutAccount(
        method: PayoutMethod,
        input: String,
        reportError: (String) -> Unit,
    ): Boolean = payoutAction.run(reportError) {
        // The current masked value lets validation reject input that is just the masked text shown
        // back.
        val current = accounts.value?.accounts?.firstOrNull { it.method == method }
        val account = input.trim()
        // Validation errors are thrown as ApiException so run reports them the same way as server
        // errors, before any request is sent.
        payoutAccountError(method, account, current?.maskedAccount)?.let {
            throw ApiException(400, "INVALID_PAYOUT_ACCOUNT", it)
        }
        val response = memberRequest(
            "/api/wallet/payout-accounts/${method.name}",
            method = "PUT",
            body = JSONObject().put("account", account),
        )
        val updated = response.readAccounts()
        // If the reply has no registered account for this method, the save counts as unconfirmed
        // and accounts are left unchanged.
        val saved = updated.accounts.firstOrNull { it.method == method && it.registered }
            ?: throw ApiException(502, "INVALID_PAYOUT_RESPONSE", "暂时无法确认收款账号是否保存，请刷新后查看。")
        accounts.replace(updated)
        // Only when openPayoutEditor was called with fromWithdrawal set.
        if (selectAccountOnSave) selectPayoutAccount(saved)
    }

    fun fillAvailableAmount(availableFen: Long) {
        // Scale 2 turns fen into yuan: 12345 becomes "123.45" and 5 becomes "0.05".
        amountInput = BigDecimal.valueOf(availableFen, 2).toPlainString()
    }

    fun selectIncomePeriod(period: IncomePeriod) {
        if (incomePeriod == period) return
        income.invalidate()
        incomePeriod = period
    }

    fun selectWithdrawalFilter(status: WithdrawalStatus?) {
        if (withdrawalFilter == status) return
        withdrawals.invalidate()
        withdrawalFilter = status
    }

    suspend fun submitWithdrawal(
        confirmation: WithdrawalConfirmation,
        reportError: (String) -> Unit,
    ): Boolean {
        // Returns false without reporting anything when a withdrawal action is running or
        // confirmation.consume() returns false.
        if (withdrawalAction.running || !confirmation.consume()) return false
        return withdrawalAction.run(reportError) {
            // A pending attempt blocks submission unless its lookup already found nothing and the
            // amount and account match. With 10000 fen pending and checked, a 10000 fen
            // confirmation for the same account passes and reuses the key, while 5000 fen gets
            // 409.
            pendingWithdrawal?.takeIf {
                !pendingResultChecked || it.amountFen != confirmation.amountFen ||
                    it.account != confirmation.account
            }?.let {
                throw ApiException(409, "WITHDRAWAL_PENDING", "请先查询上一次提现申请的提交结果。")
            }
            val account = confirmation.account
            if (!account.registered) {
                throw ApiException(400, "INVALID_PAYOUT_ACCOUNT", "请选择已填写的收款账号。")
            }
            // Reusing the pending attempt keeps its idempotency key, so a resend cannot become a
            // second withdrawal.
            val attempt = pendingWithdrawal ?: WithdrawalAttempt(
                amountFen = confirmation.amountFen,
                account = account,
                key = UUID.randomUUID().toString(),
            )
            pendingWithdrawal = attempt
            // Reset so that another resend needs a fresh lookup first.
            pendingResultChecked = false
            try {
                val response = memberRequest(
                    "/api/wallet/withdrawals",
                    method = "POST",
                    headers = mapOf("Idempotency-Key" to attempt.key),
                    body = JSONObject()
                        .put("amountFen", attempt.amountFen)
                        .put("method", account.method.name)
                        .put("accountId", account.id)
                        .put("accountVersion", account.version),
                )
                // A malformed reply throws here and lands in the catch as an uncertain failure,
                // not a rejection.
                response.getJSONObject("withdrawal").readWithdrawal()
                markWithdrawalSubmitted()
            } catch (error: Exception) {
                // Rethrows if the coroutine was cancelled, so cancellation does not start a
                // lookup.
                currentCoroutineContext().ensureActive()
                // Definite means the code is in DefinitiveWithdrawalRejections or the status is
                // 401 or 403.
                val definitiveRejection = error is ApiException &&
                    (error.code in DefinitiveWithdrawalRejections || error.status in listOf(401, 403))
                // Network, timeout, and indeterminate server responses may mean the create
                // request committed on the server. Keep the same idempotent attempt alive
                // rather than allowing a second independent withdrawal.
                if (definitiveRejection) {
                    // Dropping the attempt allows a fresh one; balance or account errors also
                    // reload that data before the error is rethrown for run to report.
                    pendingWithdrawal = null
                    when {
                        error.code == "INSUFFICIENT_WITHDRAWAL_BALANCE" ||
                            error.code == "INSUFFICIENT_BALANCE" -> loadWallet()
                        error.code == "PAYOUT_ACCOUNT_UNBOUND" ||
                            error.code == "PAYOUT_ACCOUNT_NOT_FOUND" ||
                            error.code == "PAYOUT_ACCOUNT_CHANGED" -> loadAccounts()
                    }
                    throw error
                }
                // Looks the attempt up at once: this either marks success, throws 409 with the
                // result marked checked, or fails itself and leaves the attempt pending and
                // unchecked.
                readPendingWithdrawal(attempt)
            }
        }
    }

    /**
     * Allowed only with no pending attempt, the same selected account, and a loaded balance that
     * covers the amount; an unloaded wallet counts as 0.
     */
    fun canRetryWithdrawalInDialog(confirmation: WithdrawalConfirmation): Boolean =
        pendingWithdrawal == null &&
            confirmation.account == selectedPayoutAccount &&
            (wallet.value?.availableFen ?: 0L) >= confirmation.amountFen

    suspend fun checkWithdrawalResult(reportError: (String) -> Unit): Boolean =
        withdrawalAction.run(reportError) {
            val attempt = pendingWithdrawal
                ?: throw ApiException(404, "WITHDRAWAL_REQUEST_MISSING", "没有待查询的提现申请。")
            readPendingWithdrawal(attempt)
        }

    private suspend fun readPendingWithdrawal(attempt: WithdrawalAttempt) {
        // Looks the request up by its idempotency key, not by a withdrawal id.
        val result = memberRequest("/api/wallet/withdrawals/requests/${attempt.key}")
        // A JSON null withdrawal means the server has no record for this key, so the attempt may
        // be resent with the same key.
        if (result.get("withdrawal") == JSONObject.NULL) {
            pendingResultChecked = true
            throw ApiException(409, "WITHDRAWAL_PENDING", "暂未查到原申请。您可以重新确认并提交同一笔申请。")
        }
        result.getJSONObject("withdrawal").readWithdrawal()
        markWithdrawalSubmitted()
    }

    /**
     * Invalidated resources reload the next time their pages load; the form, account choice and
     * record filter are also cleared.
     */
    private fun markWithdrawalSubmitted() {
        wallet.invalidate()
        member.invalidate()
        withdrawals.invalidate()
        pendingWithdrawal = null
        pendingResultChecked = false
        amountInput = ""
        selectedPayoutMethod = null
        withdrawalFilter = null
        withdrawalSubmitted = true
    }

    /**
     * Read-and-clear, so each success is reported only once.
     */
    fun takeWithdrawalSuccess(): Boolean {
        val submitted = withdrawalSubmitted
        withdrawalSubmitted = false
        return submitted
    }

    val selectedPayoutAccount: PayoutAccount?
        get() = accounts.value?.accounts?.firstOrNull { it.method == selectedPayoutMethod && it.registered }

    private suspend fun loadWallet() {
        wallet.load { memberRequest("/api/wallet").readWallet() }
    }

    private suspend fun loadAccounts() {
        accounts.load { memberRequest("/api/wallet/payout-accounts").readAccounts() }
    }

    /**
     * Every call here is authenticated, and ensureActive after the response keeps a cancelled
     * caller from applying the result.
     */
    private suspend fun memberRequest(
        path: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
    ): JSONObject = api.request(
        path = path,
        method = method,
        headers = headers,
        body = body,
        authenticated = true,
    ).also {
        currentCoroutineContext().ensureActive()
    }

}

/**
 * Codes that submitWithdrawal treats as a definite rejection, dropping the pending attempt instead
 * of looking it up.
 */
internal val DefinitiveWithdrawalRejections = setOf(
    "INVALID_WITHDRAWAL_AMOUNT", "INVALID_PAYOUT_METHOD", "IDEMPOTENCY_KEY_REQUIRED", "INVALID_IDEMPOTENCY_KEY", "IDEMPOTENCY_KEY_REUSED",
    "INSUFFICIENT_BALANCE", "INSUFFICIENT_WITHDRAWAL_BALANCE", "PAYOUT_ACCOUNT_UNBOUND", "PAYOUT_ACCOUNT_NOT_FOUND",
    "PAYOUT_ACCOUNT_CHANGED", "INVALID_PAYOUT_ACCOUNT", "INVALID_PAYOUT_ACCOUNT_ID", "INVALID_PAYOUT_ACCOUNT_VERSION",
    "WITHDRAWAL_REQUEST_CONFLICT", "WITHDRAWAL_UNAVAILABLE", "SESSION_REFRESHED_RETRY_REQUIRED"
)

/**
 * Digits with an optional one or two decimals and no sign: "12.5" matches, ".5" and "1.234" do
 * not.
 */
private val WithdrawalDecimal = Regex("[0-9]+(?:\\.[0-9]{1,2})?")
/**
 * Either exactly 11 digits or a text with one @ and a dot after it.
 */
private val AlipayAccountPattern = Regex("(?:[0-9]{11}|[^@\\s]+@[^@\\s]+\\.[^@\\s]+)")

/**
 * Checks run in order and the first match gives the message; null means the input is accepted.
 * Empty input, the masked value unchanged, or any text containing "****" counts as incomplete.
 */
internal fun payoutAccountError(method: PayoutMethod, account: String, maskedAccount: String?): String? =
    when {
        account.isEmpty() || account == maskedAccount || account.contains("****") -> "请输入完整的收款账号。"
        account.length > 128 -> "收款账号不能超过 128 个字符。"
        account.any(Char::isWhitespace) || account.any(Char::isISOControl) -> "收款账号不能包含空格或控制字符。"
        method == PayoutMethod.ALIPAY && !AlipayAccountPattern.matches(account) -> "请输入支付宝手机号或邮箱账号。"
        else -> null
    }

/**
 * Returns null for any invalid input. With "12.50", balance 2000 and minimum 100, 12.50 lies
 * between 1.00 and 20.00, so the result is 1250. The result is never above balanceFen, so
 * longValueExact cannot overflow, and at most two decimals keep it exact.
 */
fun withdrawalAmountInFen(input: String, balanceFen: Long, minimumFen: Long): Long? {
    val normalized = input.trim()
    if (normalized.length > 20 || !WithdrawalDecimal.matches(normalized)) return null
    val amount = normalized.toBigDecimalOrNull() ?: return null
    if (amount.signum() <= 0 || amount < BigDecimal.valueOf(minimumFen, 2) || amount > BigDecimal.valueOf(balanceFen, 2)) return null
    return amount.movePointRight(2).longValueExact()
}

/**
 * Null shows as a dash instead of an amount.
 */
fun Long?.profileMoney(): String = this?.formatYuan() ?: "—"
