/*
 * Tests for SmsSendState, run on a millisecond clock the test controls. The state reads the
 * mutable now field through its lambda, so moving time forward is just an addition. Each test
 * records sends or failures for a number, then checks the feedback built from that number's entry:
 * remaining seconds, button label and error text.
 */
package com.seltarix.app.auth

import com.seltarix.app.network.ApiException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SmsSendStateTest {
    private var now = 1_000_000L
    private val sends = SmsSendState { now }
    private val phone = "13800138000"

    /**
     * feedback reads the entry stored for the number. entry returns null when nothing was recorded
     * for it.
     */
    private fun feedback(number: String = phone) = sends.feedback(sends.entry(number))

    @Test
    fun cooldownIsAtLeastSixtySecondsAndNeverShortened() {
        // The server asked for 30 seconds, yet the countdown reads 60.
        sends.sent(phone, 30)
        assertEquals("60s 后重发", feedback().label("重新发送"))
        // The same number with the +86 prefix shares the entry.
        assertEquals(60, feedback("+86 $phone").remainingSeconds)
        now += 59_500
        // After 59.5 of 60 seconds, 0.5 seconds remain and read as 1, so partial seconds round up.
        assertEquals(1, feedback().remainingSeconds)
        // A too-soon failure with retryAfterSeconds 0 still counts as handled, but it leaves the
        // remaining 1 second unchanged.
        assertTrue(sends.failed(phone, ApiException(429, "SMS_RESEND_TOO_SOON", "x", retryAfterSeconds = 0)))
        assertEquals(1, feedback().remainingSeconds)
        now += 500
        // At exactly 60 seconds the cooldown ends: the label falls back to the passed default and
        // the error clears.
        assertEquals("重新发送", feedback().label("重新发送"))
        assertNull(feedback().error)
    }

    @Test
    fun rateLimitsShowTheirOwnMessagesWhateverTheServerSays() {
        assertTrue(sends.failed(phone, ApiException(429, "SMS_HOURLY_LIMIT_REACHED", "server text", 3725)))
        // 3725 seconds is 1 hour 2 minutes 5 seconds, which is the duration written in the
        // expected message. The server's own text is not used.
        assertEquals("该手机号近 1 小时的短信发送次数已达上限，请在 1小时2分钟5秒 后重试。", feedback().error)
        assertEquals("稍后重试", feedback().label("获取短信验证码"))
        now += 3_725_000
        assertNull(feedback().error)

        val other = "13900139000"
        // With no retry-after value, the daily limit still shows its message, but the countdown is
        // zero.
        assertTrue(sends.failed(other, ApiException(429, "SMS_DAILY_LIMIT_REACHED", "server text")))
        assertEquals("短信发送次数受限，请稍后重试。", feedback(other).error)
        assertEquals(0, feedback(other).remainingSeconds)
    }

    @Test
    fun sendFailuresAreTrackedAndOtherErrorsAreLeftToTheForm() {
        // A validation error returns false and stores no entry, so the form shows it instead.
        assertFalse(sends.failed(phone, ApiException(400, "INVALID_PHONE", "手机号格式错误")))
        assertNull(sends.entry(phone))
        // A 503 with retryAfterSeconds 30 keeps its 30 seconds; it is not raised to 60.
        assertTrue(sends.failed(phone, ApiException(503, "SERVICE_UNAVAILABLE", "x", retryAfterSeconds = 30)))
        assertEquals(FailureText, feedback().error)
        assertEquals(30, feedback().remainingSeconds)
        // A network IOException is tracked as a send failure with no countdown.
        assertTrue(sends.failed("13700137000", IOException("offline")))
        assertEquals(FailureText, feedback("13700137000").error)
        assertEquals(0, feedback("13700137000").remainingSeconds)
    }

    private companion object {
        const val FailureText = "短信发送失败，请稍后重试。"
    }
}
