/*
 * Checks, with the app started signed out, that the home guest card opens sign-in. It also checks
 * that a resolve tapped while signed out waits for sign-in and then runs by itself. Shared labels
 * and the phone number come from HomeTest's companion, so both classes watch the same texts.
 * backend.signIn(PHONE) runs before the in-app SMS flow, and the code typed is read back from the
 * backend with lastCode.
 */
package com.seltarix.app.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltarix.app.MainActivity
import com.seltarix.app.home.HomeTest.Companion.FIELD
import com.seltarix.app.home.HomeTest.Companion.GUEST
import com.seltarix.app.home.HomeTest.Companion.HOME
import com.seltarix.app.home.HomeTest.Companion.PHONE
import com.seltarix.app.testing.StandInAppRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Signed out: the guest card, and a resolve that waits for sign-in and then runs. */
@RunWith(AndroidJUnit4::class)
class HomeGuestTest {
    /**
     * No phone is given, so the app starts without a session and shows the guest card.
     */
    private val standIn = StandInAppRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun guestCardOpensSignInAndResolveResumesAfterSignIn() {
        waitFor(GUEST)
        compose.onNodeWithText("登录").performClick()
        waitFor("获取短信验证码")
        // Backing out of sign-in returns to home with the guest card still shown.
        Espresso.pressBack()
        waitFor(GUEST)

        standIn.backend.signIn(PHONE)
        compose.onNodeWithContentDescription(FIELD).performTextInput("SX1002")
        // Tapping 一键解析 while signed out opens sign-in instead of resolving.
        compose.onNodeWithText("一键解析").performScrollTo().performClick()
        waitFor("获取短信验证码")
        compose.onNodeWithContentDescription("手机号码").performTextInput(PHONE)
        // The agreement checkbox is toggled through its OnClick semantics action rather than a
        // tap.
        compose.onNodeWithContentDescription("同意用户服务协议和隐私政策").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("获取短信验证码").performScrollTo().performClick()
        waitFor("请输入验证码")
        // !! fails the test at once if the backend holds no code for the number.
        compose.onNodeWithContentDescription("短信验证码").performTextInput(standIn.backend.lastCode(PHONE)!!)
        compose.onNodeWithText("验证并继续").performScrollTo().performClick()
        // After 验证并继续, the pending resolve of SX1002 runs and its result opens without another
        // tap.
        waitFor("解析结果")
        waitFor("保温运动水杯")
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor(HOME)
        // Back on home, the guest card is gone because a session now exists.
        assertTrue(compose.onAllNodes(hasText(GUEST)).fetchSemanticsNodes().isEmpty())
    }
}
