/*
 * Walks 我的 → 账户安全 on MainActivity while the standIn backend is signed in as PHONE. It covers
 * changing the phone number, closing the account, and recovering from an expired flow or an
 * unusable code. The helpers match text or content description, so labelled icons are found the
 * same way as text. enterCode reads the code the backend last sent to a number, so each send must
 * finish before the code is typed. Failures are injected with failPath just before the step that
 * should meet them.
 */
package com.seltarix.app.security

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.seltarix.app.MainActivity
import com.seltarix.app.testing.StandInAppRule
import com.seltarix.stub.Withdrawal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** 我的 → 账户安全 against the stand-in, signed in as [PHONE]. */
@RunWith(RobolectricTestRunner::class)
class AccountSecurityTest {
    private val standIn = StandInAppRule(PHONE)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Matching text or content description lets the same helper find labelled icons such as the 返回
     * button.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** [message] shown on the code field itself. */
    private fun waitForCodeError(message: String) = compose.waitUntil(10_000) {
        // Requires exactly one node that carries both the field label and the message, which holds
        // only when the error is attached to that field.
        compose.onAllNodes(hasText("验证码") and hasText(message)).fetchSemanticsNodes().size == 1
    }

    private fun click(text: String) {
        waitFor(text)
        // The first clickable match wins, and a failed scroll is ignored for nodes that sit
        // outside a scrollable container.
        val node = compose.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction()).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    private fun openSecurity() {
        click("我的")
        click("账户安全")
        // Waiting for the masked phone means the page has loaded before a test taps any action.
        waitFor("138****8000")
    }

    /** Sends a code on the current step and types [code] (default: the one the stand-in sent to [to]). */
    private fun enterCode(to: String, code: String? = null) {
        click("获取验证码")
        compose.waitUntil(10_000) { standIn.backend.lastCode(to) != null }
        // The stand-in keeps the code before it answers and an earlier send's toast may still show:
        // the send has ended (the field takes input again) once its button counts down.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("后重发", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        waitFor("验证码已发送")
        // With no code given, the field gets the code the backend last sent to [to]; the !! fails
        // the test if none was sent.
        compose.onNodeWithText("验证码").performTextReplacement(code ?: standIn.backend.lastCode(to)!!)
    }

    private fun session() = RuntimeEnvironment.getApplication().getSharedPreferences("seltarix_session", Context.MODE_PRIVATE)

    @Test
    fun securityPageShowsMaskedPhoneAndActions() {
        openSecurity()
        compose.onNodeWithText("修改手机号").assertExists()
        compose.onNodeWithText("注销账户").assertExists()
    }

    @Test
    fun changePhoneEndToEnd() {
        // Signing BOUND in on the backend makes that number belong to another account, so choosing
        // it as the new phone is refused later.
        standIn.backend.signIn(BOUND)
        openSecurity()
        click("修改手机号")
        // A deliberately wrong code comes first and its error must appear on the code field; the
        // real code then passes the first step.
        enterCode(PHONE, code = "000000")
        click("下一步")
        waitForCodeError("验证码错误，请重新输入。")
        compose.onNodeWithText("验证码").performTextReplacement(standIn.backend.lastCode(PHONE)!!)
        click("下一步")
        waitFor("新手机号")
        // The current phone is refused as the new one, BOUND is refused when its code is
        // requested, and only NEW goes through.
        compose.onNodeWithText("新手机号").performTextInput(PHONE)
        click("下一步")
        waitFor("新手机号不能与原手机号相同")
        compose.onNodeWithText("新手机号").performTextReplacement(BOUND)
        click("获取验证码")
        waitFor("该手机号已绑定其他账号。")
        compose.onNodeWithText("新手机号").performTextReplacement(NEW)
        enterCode(NEW)
        click("下一步")
        click("确认")
        waitFor("手机号已修改为 139****9001")
        // The new number replaces the phone stored in the session preferences, and the masked
        // 139****9001 must show on the result, on the security page and again after going back.
        assertEquals(NEW, session().getString("phone", null))
        click("完成")
        waitFor("139****9001")
        click("返回")
        waitFor("139****9001")
    }

    @Test
    fun closeAccountListsBlockersThenSignsOut() {
        // A pending 1_000 fen withdrawal blocks closing, until settleWithdrawals clears it and
        // 重新检查 passes.
        val account = standIn.backend.account(PHONE)!!
        val alipay = account.payout("ALIPAY")!!
        account.withdrawals += Withdrawal("W1", null, 1_000, "ALIPAY", alipay.id!!, alipay.version, "138****8000",
            standIn.backend.now())
        openSecurity()
        click("注销账户")
        click("下一步")
        // Going on without ticking the notice must be refused.
        waitFor("请先阅读并确认注销须知")
        click("我已阅读并同意注销须知")
        click("下一步")
        waitFor("暂时无法注销账户：")
        waitFor("提现处理中")
        standIn.backend.settleWithdrawals()
        click("重新检查")
        enterCode(PHONE)
        click("下一步")
        click("确认")
        waitFor("账户已注销")
        // Closing the account removes the stored token, and 我的 then offers sign-in.
        assertNull(session().getString("token", null))
        click("完成")
        click("我的")
        waitFor("登录")
    }

    @Test
    fun expiredFlowGoesBackAStep() {
        openSecurity()
        click("修改手机号")
        enterCode(PHONE)
        click("下一步")
        waitFor("新手机号")
        // From here code sends answer 409 SECURITY_FLOW_EXPIRED; the app must show the message and
        // return to the first step, which verifies the original number.
        standIn.backend.failPath("/api/profile/security/sms/send", 409, "SECURITY_FLOW_EXPIRED", "验证已过期，请重新验证。")
        compose.onNodeWithText("新手机号").performTextInput(NEW)
        click("获取验证码")
        waitFor("验证已过期，请重新验证。")
        waitFor("先验证原手机号 138****8000")
    }

    @Test
    fun unavailableCodeDropsTheChallenge() {
        openSecurity()
        click("修改手机号")
        enterCode(PHONE)
        // Only the next verification fails with SECURITY_CODE_UNAVAILABLE. Pressing 下一步 again must
        // ask for a new code, which shows that the earlier code was dropped rather than resent.
        standIn.backend.failPath("/api/profile/security/sms/verify", 409, "SECURITY_CODE_UNAVAILABLE", "验证码已失效，请重新获取。", times = 1)
        click("下一步")
        waitForCodeError("验证码已失效，请重新获取。")
        click("下一步")
        waitForCodeError("请先获取验证码")
    }

    private companion object {
        const val PHONE = "13800138000"
        const val BOUND = "13700137000"
        const val NEW = "13900139001"
    }
}
