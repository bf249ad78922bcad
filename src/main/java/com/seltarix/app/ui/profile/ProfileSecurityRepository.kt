/*
 * Wraps the profile security endpoints for SMS codes, phone change and account cancellation,
 * sending each request as an authenticated POST under one path prefix. Tokens returned by one call
 * are passed into others: sendSms returns a challenge, verifySms exchanges challenge and code for
 * a verification token, and checkCancellation may return an eligibility token. Each reply is
 * validated, and a malformed one raises JSONException.
 */
package com.seltarix.app.ui.profile

import com.seltarix.app.auth.maskAuthPhone
import com.seltarix.app.network.ApiClient
import org.json.JSONException
import org.json.JSONObject

internal class ProfileSecurityRepository(private val api: ApiClient) {
    suspend fun sendSms(purpose: SecuritySmsPurpose, phone: String? = null, oldVerificationToken: String? = null, eligibilityToken: String? = null): SecuritySmsDelivery {
        // In org.json, putting a null value removes the key, so null optional arguments are left
        // out of the body.
        val body = JSONObject().put("purpose", purpose.apiValue).put("phone", phone).put("oldVerificationToken", oldVerificationToken).put("eligibilityToken", eligibilityToken)
        val response = post("sms/send", body)
        // getInt throws if a field is missing. A negative resend delay or any code length other
        // than 6 rejects the receipt.
        val retry = response.getInt("resendAfterSeconds"); if (retry < 0 || response.getInt("codeLength") != 6) throw JSONException("验证码发送回执无效")
        // The test-delivery flag is true only for the exact value "local_test". A missing value
        // gives false.
        return SecuritySmsDelivery(response.securityText("challenge"), retry, response.optString("delivery") == "local_test")
    }
    suspend fun verifySms(purpose: SecuritySmsPurpose, challenge: String, code: String, eligibilityToken: String? = null): String =
        post("sms/verify", JSONObject().put("purpose", purpose.apiValue).put("challenge", challenge).put("code", code).put("eligibilityToken", eligibilityToken)).securityText("verificationToken")
    suspend fun changePhone(oldVerificationToken: String, challenge: String, phone: String, code: String): PhoneChangeReceipt {
        val response = post("phone/change", JSONObject().put("oldVerificationToken", oldVerificationToken).put("newChallenge", challenge).put("newPhone", phone).put("code", code).put("confirmed", true))
        val changed = response.securityText("phone"); val masked = response.securityText("maskedPhone")
        // Accepts the receipt only if the server echoes the requested number and its mask equals
        // the local maskAuthPhone result.
        if (changed != phone || masked != maskAuthPhone(changed)) throw JSONException("手机号修改回执无效")
        return PhoneChangeReceipt(changed, masked)
    }
    suspend fun checkCancellation(): AccountCancellationEligibility {
        val response = post("cancellation/check", JSONObject().put("acknowledged", true))
        // An eligible reply must carry a non-blank token. An ineligible one must list at least one
        // blocker.
        return if (response.getBoolean("eligible")) AccountCancellationEligibility.Eligible(response.securityText("eligibilityToken")) else AccountCancellationEligibility.Blocked(response.readCancellationBlockers())
    }
    suspend fun submitCancellation(verificationToken: String, eligibilityToken: String): AccountCancellationStatus =
        when (post("cancellation/submit", JSONObject().put("verificationToken", verificationToken).put("eligibilityToken", eligibilityToken).put("confirmed", true)).optString("status")) {
            "pending" -> AccountCancellationStatus.Pending
            "completed" -> AccountCancellationStatus.Completed
            else -> throw UnknownCancellationResult()
        }
    private suspend fun post(path: String, body: JSONObject): JSONObject = api.request("/api/profile/security/$path", "POST", body = body, authenticated = true)
}

/**
 * Matches 11 digits: a 1, then 3–9, then nine more digits.
 */
val SecurityPhonePattern = Regex("1[3-9][0-9]{9}")

fun JSONObject.readCancellationBlockers(): List<AccountCancellationBlocker> {
    val blockers = getJSONArray("blockers")
    if (blockers.length() == 0) throw JSONException("注销阻塞信息缺失")
    // Blockers keep their array order. One entry with a missing or blank field fails the whole
    // list.
    return List(blockers.length()) {
        val blocker = blockers.getJSONObject(it)
        AccountCancellationBlocker(blocker.securityText("type"), blocker.securityText("title"), blocker.securityText("message"))
    }
}
/**
 * Only a non-blank String passes. A number, null, missing or whitespace-only value throws.
 */
internal fun JSONObject.securityText(key: String): String = (opt(key) as? String)?.takeIf(String::isNotBlank) ?: throw JSONException("账户安全响应字段无效")
