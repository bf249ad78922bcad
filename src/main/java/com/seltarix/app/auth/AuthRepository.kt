/*
 * Wraps the auth and content HTTP endpoints and turns the JSON replies from ApiClient.request into
 * typed results. Each method builds a request body, sends it, and checks the required fields. A
 * missing, blank or out-of-range value throws JSONException, so callers get one failure type for a
 * bad reply. verifyCode and register share readSignIn, which checks the status and pulls out the
 * phone and token pair.
 */
package com.seltarix.app.auth

import com.seltarix.app.UserGender
import com.seltarix.app.network.ApiClient
import org.json.JSONException
import org.json.JSONObject

/**
 * Code length used when the send reply has no codeLength field.
 */
const val DefaultAuthCodeLength = 6

class AuthRepository(private val api: ApiClient) {
    suspend fun sendCode(phone: String, consent: Boolean): AuthCodeDelivery {
        val payload = JSONObject()
            .put("phone", phone)
            .put("consent", consent)
        val response = api.request("/api/auth/code", "POST", body = payload)
        // getInt throws when the field is missing, and a negative interval is rejected on the next
        // line.
        val resendAfter = response.getInt("resendAfterSeconds")
        if (resendAfter < 0) throw JSONException("Invalid resend interval")
        val codeLength = if (response.has("codeLength")) response.getInt("codeLength") else DefaultAuthCodeLength
        // Only 5- or 6-digit codes are accepted; for example, a reply with codeLength 4 fails
        // here.
        if (codeLength !in 5..6) throw JSONException("Invalid verification code length")
        return AuthCodeDelivery(
            resendAfterSeconds = resendAfter,
            codeLength = codeLength,
            channel = when (response.optString("delivery")) {
                "local_test" -> AuthCodeChannel.LocalTest
                "log" -> AuthCodeChannel.Log
                else -> AuthCodeChannel.Sms
            }
        )
    }

    suspend fun verifyCode(phone: String, code: String): AuthVerification {
        val payload = JSONObject()
            .put("phone", phone)
            .put("code", code)
        val response = api.request("/api/auth/verify", "POST", body = payload)
        return when (response.getString("status")) {
            "signed_in" -> response.readSignIn()
            "registration_required" -> AuthVerification.RegistrationRequired(response.requiredText("registrationToken"))
            else -> throw JSONException("Unknown verification state")
        }
    }

    suspend fun register(
        registrationToken: String,
        inviteCode: String?,
        nickname: String,
        gender: UserGender
    ): AuthVerification.SignedIn {
        val payload = JSONObject()
            .put("registrationToken", registrationToken)
            .put("gender", gender.apiValue)
        // A null or empty invite and an empty nickname are left out of the body rather than sent
        // as blanks.
        if (!inviteCode.isNullOrEmpty()) payload.put("inviteCode", inviteCode)
        if (nickname.isNotEmpty()) payload.put("nickname", nickname)
        val response = api.request("/api/auth/register", "POST", body = payload)
        return response.readSignIn()
    }

    suspend fun signOut(token: String, refreshToken: String?) {
        // With no refresh token the request goes out without a body; the access token is sent in
        // an explicit Authorization header.
        val payload = refreshToken?.let { JSONObject().put("refreshToken", it) }
        api.request(
            "/api/auth/logout",
            "POST",
            body = payload,
            headers = mapOf("Authorization" to "Bearer $token")
        )
    }

    suspend fun confirmSession() {
        api.request("/api/auth/session", authenticated = true)
    }

    suspend fun document(title: String): String? {
        val response = api.request("/api/content/about")
        val documents = response.getJSONArray("documents")
        for (index in 0 until documents.length()) {
            val item = documents.getJSONObject(index)
            // The first entry with a matching title wins. A body that is not a string, or is
            // blank, gives null, and so does having no match.
            if (item.getString("title") == title) return (item.opt("body") as? String)?.takeIf { it.isNotBlank() }
        }
        return null
    }

    private fun JSONObject.readSignIn(): AuthVerification.SignedIn {
        if (getString("status") != "signed_in") throw JSONException("Expected signed-in response")
        return AuthVerification.SignedIn(
            phone = requiredText("phone"),
            token = requiredText("token"),
            refreshToken = if (isNull("refreshToken")) null else requiredText("refreshToken")
        )
    }

    /**
     * A missing key makes get throw; a value that is not a string, or is blank, throws "Invalid
     * <key>".
     */
    private fun JSONObject.requiredText(key: String): String =
        (get(key) as? String)?.takeIf(String::isNotBlank) ?: throw JSONException("Invalid $key")
}
