package com.seltarix.app.auth

internal val MainlandPhone = Regex("1[3-9][0-9]{9}")
internal val InviteCode = Regex("[A-Za-z0-9]{4,16}")
internal val CodeInputErrors = setOf(
    "INVALID_SMS_CODE",
    "INCORRECT_SMS_CODE",
    "SMS_CODE_EXPIRED",
    "LOG_CODE_UNAVAILABLE"
)

/**
 * Keeps the first 3 and last 4 characters, e.g. 13812345678 becomes 138****5678.
 */
fun String.maskAuthPhone(): String = "${take(3)}****${takeLast(4)}"
