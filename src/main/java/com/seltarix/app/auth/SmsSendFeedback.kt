/*
 * Resend cooldown and error. label gives the default text at zero, a countdown for 1–60 seconds,
 * and a retry text otherwise.
 */
package com.seltarix.app.auth

data class SmsSendFeedback(val remainingSeconds: Int, val error: String?) {
    fun label(default: String): String = when (remainingSeconds) {
        0 -> default
        in 1..60 -> "${remainingSeconds}s 后重发"
        else -> "稍后重试"
    }
}
