/*
 * Immutable state for a phone-and-code authentication flow, starting at the Phone step with
 * consent off. Before codeDelivery is set, derived properties fall back to DefaultAuthCodeLength
 * and the Sms channel, and they build the prompt text.
 */
package com.seltarix.app.auth

import com.seltarix.app.UserGender

data class AuthFlow(
    val target: AuthTarget,
    val step: AuthStep = AuthStep.Phone,
    val phone: String = "",
    val consent: Boolean = false,
    val codeDelivery: AuthCodeDelivery? = null,
    val code: String = "",
    val inviteCode: String = "",
    val nickname: String = "",
    val gender: UserGender = UserGender.Unknown,
    val loading: Boolean = false,
    val fieldError: String? = null,
    val fieldInvalid: Boolean = false,
    val nicknameInvalid: Boolean = false,
    val errorMessage: String? = null,
) {
    val codeLength: Int
        get() = codeDelivery?.codeLength ?: DefaultAuthCodeLength

    val codeChannel: AuthCodeChannel
        get() = codeDelivery?.channel ?: AuthCodeChannel.Sms

    /**
     * Only LocalTest drops the SMS wording; Log still shows the SMS label.
     */
    val codeLabel: String
        get() = if (codeChannel == AuthCodeChannel.LocalTest) "验证码" else "短信验证码"

    val codeInstructions: String
        get() {
            val maskedPhone = "+86 ${maskAuthPhone(phone)}"
            // Only Sms claims a message was sent, while LocalTest and Log ask the user to verify
            // the masked number.
            val delivery = if (codeChannel == AuthCodeChannel.Sms) "已向 $maskedPhone 发送短信" else "验证手机号 $maskedPhone"
            return "$delivery\n请输入 ${codeLength} 位$codeLabel。"
        }
}
