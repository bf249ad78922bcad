/*
 * Names the delivery routes a code can take; AuthFlow defaults to Sms.
 */
package com.seltarix.app.auth

enum class AuthCodeChannel { Sms, LocalTest, Log }
