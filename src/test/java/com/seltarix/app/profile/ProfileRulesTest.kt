/*
 * Checks three profile rules without any UI: how withdrawalAmountInFen parses amounts against
 * bounds, which accounts payoutAccountError refuses for WeChat and Alipay, and how ProfileResource
 * caches values, reports failures and lets a replace made during a load win.
 */
package com.seltarix.app.profile

import com.seltarix.app.network.ApiException
import com.seltarix.app.ui.profile.PayoutMethod
import com.seltarix.app.ui.profile.ProfileLoad
import com.seltarix.app.ui.profile.ProfileResource
import com.seltarix.app.ui.profile.payoutAccountError
import com.seltarix.app.ui.profile.withdrawalAmountInFen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ProfileRulesTest {
    @Test
    fun withdrawalAmountIsParsedInFenWithinInclusiveBounds() {
        // The cases show that the second argument is the upper bound and the third the lower one,
        // both in fen and inclusive: with 5_000 and 100, " 12.3 " trims to 1_230 and "50.00" gives
        // exactly 5_000.
        assertEquals(1_230L, withdrawalAmountInFen(" 12.3 ", 5_000, 100))
        assertEquals(100L, withdrawalAmountInFen("1", 5_000, 100))
        assertEquals(5_000L, withdrawalAmountInFen("50.00", 5_000, 100))
        // Amounts below or above the bounds, with more than two decimals, negative, in exponent
        // form, empty or non-numeric all give null.
        listOf("0.99", "50.01", "1.234", "-5", "1e3", "", "abc").forEach {
            assertNull(it, withdrawalAmountInFen(it, 5_000, 100))
        }
    }

    @Test
    fun payoutAccountChecks() {
        listOf("", "138****8000", "a b@c.d", "x".repeat(129)).forEach {
            assertNotNull(it, payoutAccountError(PayoutMethod.WECHAT, it, "wx****01"))
        }
        // Submitting the masked value unchanged is refused, while the real account next to the
        // same mask passes.
        assertNotNull(payoutAccountError(PayoutMethod.WECHAT, "wx****01", "wx****01"))
        // A WeChat-style id is refused for Alipay, while a phone number or an email address is
        // accepted.
        assertNotNull(payoutAccountError(PayoutMethod.ALIPAY, "wx_user01", null))
        assertNull(payoutAccountError(PayoutMethod.ALIPAY, "13800138000", null))
        assertNull(payoutAccountError(PayoutMethod.ALIPAY, "me@mail.example", null))
        assertNull(payoutAccountError(PayoutMethod.WECHAT, "wx_user01", "wx****01"))
    }

    @Test
    fun resourceLoadsOnceUntilInvalidatedAndReportsFailures() = runBlocking {
        var calls = 0
        // With loadOnceUntilRefresh set, the second load is skipped and the value stays 1, until
        // invalidate lets the third load run and give 2.
        val once = ProfileResource<Int>(loadOnceUntilRefresh = true)
        once.load { ++calls }
        once.load { ++calls }
        assertEquals(1, once.value)
        once.invalidate()
        once.load { ++calls }
        assertEquals(2, once.value)

        val plain = ProfileResource<Int>()
        plain.load { 1 }
        // A thrown ApiException becomes Failed carrying the exception's message, replacing the
        // result of the earlier successful load.
        plain.load { throw ApiException(503, "SERVICE_UNAVAILABLE", "服务暂时不可用") }
        assertEquals(ProfileLoad.Failed("服务暂时不可用"), plain.result)
        // A replace made while the loader runs wins over the loader's own return value, so 7 stays
        // rather than 8.
        plain.load {
            plain.replace(7)
            8
        }
        assertEquals(7, plain.value)
    }
}
