@file:JvmName("ProfileStateKt")

package com.seltarix.app.ui.profile

import com.seltarix.app.ui.formatYuan
import java.math.BigDecimal

internal val DefinitiveWithdrawalRejections = setOf(
    "INVALID_WITHDRAWAL_AMOUNT", "INVALID_PAYOUT_METHOD", "IDEMPOTENCY_KEY_REQUIRED", "INVALID_IDEMPOTENCY_KEY", "IDEMPOTENCY_KEY_REUSED",
    "INSUFFICIENT_BALANCE", "INSUFFICIENT_WITHDRAWAL_BALANCE", "PAYOUT_ACCOUNT_UNBOUND", "PAYOUT_ACCOUNT_NOT_FOUND",
    "PAYOUT_ACCOUNT_CHANGED", "INVALID_PAYOUT_ACCOUNT", "INVALID_PAYOUT_ACCOUNT_ID", "INVALID_PAYOUT_ACCOUNT_VERSION",
    "WITHDRAWAL_REQUEST_CONFLICT", "WITHDRAWAL_UNAVAILABLE", "SESSION_REFRESHED_RETRY_REQUIRED"
)

private val WithdrawalDecimal = Regex("[0-9]+(?:\\.[0-9]{1,2})?")
private val AlipayAccount = Regex("(?:[0-9]{11}|[^@\\s]+@[^@\\s]+\\.[^@\\s]+)")

internal fun payoutAccountError(method: PayoutMethod, account: String, maskedAccount: String?): String? =
    when {
        // Rejects the masked echo or any value containing "****", so a display mask is never
        // submitted as the account.
        account.isEmpty() || account == maskedAccount || account.contains("****") -> "请输入完整的收款账号。"
        account.length > 128 -> "收款账号不能超过 128 个字符。"
        account.any(Char::isWhitespace) || account.any(Char::isISOControl) -> "收款账号不能包含空格或控制字符。"
        // Alipay accepts an 11-digit number or a single-@ email with a dot after the @.
        method == PayoutMethod.ALIPAY && !AlipayAccount.matches(account) -> "请输入支付宝手机号或邮箱账号。"
        else -> null
    }

fun withdrawalAmountInFen(input: String, balanceFen: Long, minimumFen: Long): Long? {
    val normalized = input.trim()
    // At most two decimals and no sign or exponent; the length cap bounds the BigDecimal parse.
    if (normalized.length > 20 || !WithdrawalDecimal.matches(normalized)) return null
    val amount = normalized.toBigDecimalOrNull() ?: return null
    // Bounds are inclusive: with minimumFen 100 and balanceFen 5000, "1" through "50.00" pass.
    if (amount.signum() <= 0 || amount < BigDecimal.valueOf(minimumFen, 2) || amount > BigDecimal.valueOf(balanceFen, 2)) return null
    // At most two decimals, so "12.34" becomes exactly 1234 fen.
    return amount.movePointRight(2).longValueExact()
}

fun Long?.profileMoney(): String = this?.formatYuan() ?: "—"
