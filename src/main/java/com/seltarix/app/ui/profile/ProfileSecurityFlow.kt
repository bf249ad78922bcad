/*
 * Groups server error codes by the input field they concern, and defines the six-digit code
 * format.
 */
package com.seltarix.app.ui.profile

internal val PhoneInputErrors = setOf(
    "INVALID_PHONE",
    "SAME_PHONE",
    "PHONE_ALREADY_BOUND",
)

internal val CodeInputErrors = setOf(
    "INVALID_SMS_CODE",
    "INCORRECT_SMS_CODE",
)

internal val SecurityCodePattern = Regex("[0-9]{6}")
