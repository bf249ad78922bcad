/*
 * Remembers, per phone number, until when SMS codes may not be requested and why the last send
 * failed, then turns that into a countdown and a message. Both sent and failed write through put
 * into a Compose state map keyed by a hash of the number, so UI reading entry or feedback
 * recomposes when it changes.
 */
package com.seltarix.app.auth

import androidx.compose.runtime.mutableStateMapOf
import com.seltarix.app.network.ApiException
import java.io.IOException
import java.security.MessageDigest
import kotlin.math.max

/**
 * The default clock reads the monotonic System.nanoTime, so changes to the wall clock cannot shift
 * a countdown.
 */
internal class SmsSendState(private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L }) {
    data class Entry(val until: Long?, val errorCode: String? = null, val rateLimited: Boolean = false)

    private val entries = mutableStateMapOf<String, Entry>()

    fun entry(phone: String): Entry? = phoneKey(phone)?.let(entries::get)

    // Countdowns last at least 60 s: 30 stores now + 60 s, while 90 stores now + 90 s.
    fun sent(phone: String, seconds: Int) = put(phone, max(seconds, 60), errorCode = null, rateLimited = false)

    // Records the error and returns true for a 429, for any plain IOException, or for a non-429
    // with a 5xx status, a listed code or a retry-after value; other API errors return false and
    // are left to the caller.
    fun failed(phone: String, error: IOException): Boolean {
        val api = error as? ApiException
        val rateLimited = api?.status == 429
        val sendFailure = api == null || !rateLimited &&
            (api.status in 500..599 || api.code in SendFailureCodes || api.retryAfterSeconds != null)
        if (rateLimited || sendFailure) {
            put(phone, api?.retryAfterSeconds, errorCode = api?.code ?: SendFailed, rateLimited = rateLimited)
            return true
        }
        return false
    }

    fun feedback(entry: Entry?): SmsSendFeedback {
        // Rounds up: 1,500 ms left gives (1500 + 999) / 1000 = 2; an expired or missing deadline
        // gives 0.
        val seconds = entry?.until?.let { value -> ((value - nowMillis()).coerceAtLeast(0L) + 999L) / 1000 }
            ?.toInt()
            ?: 0
        val error = when {
            entry == null -> null
            !entry.rateLimited && entry.errorCode != null -> "短信发送失败，请稍后重试。"
            !entry.rateLimited -> null
            entry.until == null -> "短信发送次数受限，请稍后重试。"
            seconds == 0 -> null
            entry.errorCode == "SMS_RESEND_TOO_SOON" -> "请在 $seconds 秒后重新获取验证码。"
            entry.errorCode == "SMS_HOURLY_LIMIT_REACHED" -> "该手机号近 1 小时的短信发送次数已达上限，请在 ${smsDuration(seconds)} 后重试。"
            entry.errorCode == "SMS_DAILY_LIMIT_REACHED" -> "该手机号近 24 小时的短信发送次数已达上限，请在 ${smsDuration(seconds)} 后重试。"
            else -> "短信发送次数受限，请在 ${smsDuration(seconds)} 后重试。"
        }
        return SmsSendFeedback(seconds, error)
    }

    private fun put(phone: String, seconds: Int?, errorCode: String?, rateLimited: Boolean) {
        val key = phoneKey(phone) ?: return
        val now = nowMillis()
        val target = seconds?.let { now + it * 1000L }
        val current = entries[key]?.until
        // An active deadline is only replaced by one at least as late, so a deadline 120 s out
        // survives a later put of 60 s or of no deadline.
        if (current == null || current <= now || current <= (target ?: now)) {
            entries[key] = Entry(target, errorCode, rateLimited)
        }
    }

    /** Entries are keyed by the SHA-256 hex of the number without its +86 prefix. */
    private fun phoneKey(phone: String): String? {
        val digits = phone.trim().removePrefix("+86").trim()
        // Blank numbers yield no key, so put ignores them and entry returns null.
        if (digits.isEmpty()) return null
        val bytes = MessageDigest.getInstance("SHA-256").digest(digits.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
    }

    private companion object {
        const val SendFailed = "SMS_SEND_FAILED"
        val SendFailureCodes = setOf(
            SendFailed,
            "SMS_DELIVERY_FAILED",
            "SECURITY_SMS_DELIVERY_FAILED",
            "SMS_UNAVAILABLE",
            "SECURITY_SMS_UNAVAILABLE",
        )
    }
}

/** Formats a remaining duration in hours, minutes and seconds for SMS limit messages. */
internal fun smsDuration(seconds: Int): String {
    // 3,725 s gives 1小时2分钟5秒, 3,600 gives 1小时, and 0 gives an empty string.
    return buildString {
        val hours = seconds / 3_600
        val minutes = seconds % 3_600 / 60
        val restSeconds = seconds % 60
        if (hours > 0) append("${hours}小时")
        if (minutes > 0) append("${minutes}分钟")
        if (restSeconds > 0) append("${restSeconds}秒")
    }
}
