/*
 * Runs MainActivity against the standIn backend signed in as PHONE. It checks tab switching, the
 * in-page and system back, sign-out, a session taken over on another device, and token refresh.
 * Tabs are matched by text plus the Tab role, because the same words also appear elsewhere on
 * screen. Moving the lifecycle to CREATED and back to RESUMED brings the app to the foreground
 * again, which is when it rechecks the session. sessionCheckRunning reads AuthViewModel's private
 * sessionCheckJob by reflection, so a test can wait for the check made at start to end.
 */
package com.seltarix.app.shell

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltarix.app.MainActivity
import com.seltarix.app.auth.AuthViewModel
import com.seltarix.app.testing.StandInAppRule
import kotlinx.coroutines.Job
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Tabs, back, sign-out and session failures, signed in against the stand-in. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    private val standIn = StandInAppRule(PHONE)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * onNodeWithText needs a single match, so this helper fails when the text appears more than
     * once.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tab(title: String) = compose.onNode(
        hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab),
    )

    private fun sessionCheckRunning(): Boolean {
        // The field is private, and a null job counts as not running.
        val job = AuthViewModel::class.java.getDeclaredField("sessionCheckJob").apply { isAccessible = true }
            .get(ViewModelProvider(compose.activity)[AuthViewModel::class.java]) as Job?
        return job?.isActive == true
    }

    @Test
    fun tabsBackAndSignOut() {
        waitFor(HOME)
        tab("订单").performClick()
        waitFor("订单中心")
        tab("我的").performClick()
        waitFor("设置")
        click("设置")
        waitFor("退出登录")
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("我的钱包")
        // System back from the 我的 root returns to Home, while the in-page back above only left 设置.
        Espresso.pressBack()
        waitFor(HOME)

        tab("我的").performClick()
        click("设置")
        waitFor("退出登录")
        click("退出登录")
        compose.onNodeWithText("确定").performClick()
        // After sign-out is confirmed, Home shows the guest card and 我的 asks the user to sign in.
        waitFor(GUEST)
        tab("我的").performClick()
        waitFor("登录后查看收益、提现与邀请")
    }

    @Test
    fun sessionReplacedElsewhereIsFoundOnForegroundAndHomeLeavesItsPage() {
        waitFor(HOME)
        // The start's own session check, still unanswered, would make the foreground skip its check.
        compose.waitUntil(10_000) { !sessionCheckRunning() }
        // A new sign-in for PHONE on the backend replaces the app's session.
        standIn.backend.signIn(PHONE)
        // CREATED then RESUMED brings the app back to the foreground, where it checks the session
        // and must show the notice that the account signed in on another device.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("账号已在其他设备登录")
        click("返回首页")
        waitFor(HOME)
        // 返回首页 leaves the notice and lands on Home as a guest.
        waitFor(GUEST)
    }

    @Test
    fun expiredTokenRefreshesSilentlyThenFailedRefreshAsksToSignInAgain() {
        waitFor(HOME)
        // With access tokens expired, the 订单 tab must still load after a refresh that shows no
        // prompt.
        standIn.backend.expireAccessTokens()
        tab("订单").performClick()
        waitFor("订单中心")
        waitFor("今日订单")
        // Now the refresh itself fails with 401 SESSION_EXPIRED, so the next expired token leads
        // to the sign-in-again prompt and then to the SMS sign-in page.
        standIn.backend.failPath("/api/auth/refresh", 401, "SESSION_EXPIRED", "登录已过期，请重新登录。")
        standIn.backend.expireAccessTokens()
        tab("我的").performClick()
        waitFor("登录已过期")
        click("重新登录")
        waitFor("获取短信验证码")
    }

    private companion object {
        const val PHONE = "13800138000"
        const val HOME = "分享好物，轻松赚佣金"
        const val GUEST = "登录后即可获取专属推广链接"
    }
}
