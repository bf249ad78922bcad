/*
 * Drives MainActivity under Robolectric to check the hidden debug tools reached by tapping the
 * About logo, the error-page previews, and the full-page errors shown when the order center's read
 * fails. StandInAppRule is the outer rule, so its backend is running before the compose rule
 * launches the activity. Each test reaches that backend through standIn.backend to inject failures
 * or change settings. Helpers wait for text, scroll and click, and press back through the
 * dispatcher. Others read SharedPreferences directly to check what the address panel stored.
 */
package com.seltarix.app.debug

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.seltarix.app.MainActivity
import com.seltarix.app.testing.StandInAppRule
import com.seltarix.app.ui.ExceptionPage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The issue-9 debug tools and error pages, driven from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DebugToolsTest {
    /**
     * Given PHONE, the rule starts the app signed in as that number; the last test signs the same
     * number in again on the backend.
     */
    private val standIn = StandInAppRule(PHONE)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes standIn wrap compose: it starts before the activity launches and finishes
     * after the activity closes, so the activity never runs without its backend.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Returns whether any node matches, without asserting, so it serves both the waits and
     * negative checks such as the slow-tap case.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Throws a ComposeTimeoutException after 10 000 ms if the text never appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { has(text) }

    private fun click(text: String) {
        waitFor(text)
        // Takes the first clickable node with the text, so a label that also appears as plain text
        // elsewhere does not make the match ambiguous.
        val node = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        // Scrolls into view where the node sits in a scrolling page; elsewhere there is nothing to scroll.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    private fun back() {
        // Goes through the OnBackPressedDispatcher on the UI thread, so back handlers see the same
        // back press a user would make.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Reads the application's private preferences directly, not through the app's own code, to
     * check what was written.
     */
    private fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    /** The About page's logo: the one clickable node there with neither text nor a description. */
    private val logo = hasClickAction() and SemanticsMatcher("unlabelled") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }

    /** Taps the logo [times] times, letting [gapMillis] of the uptime clock pass after each tap. */
    private fun tapLogo(times: Int, gapMillis: Long) = repeat(times) {
        compose.onNode(logo).performClick()
        // idleFor advances the main looper's clock, and with it SystemClock.uptimeMillis, by
        // gapMillis and runs whatever falls due, so the spacing between taps does not depend on
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gapMillis))
        compose.waitForIdle()
    }

    private fun openAbout() {
        click("我的")
        click("关于巧购")
        // The About page counts as ready only once the unlabelled logo node exists, since the
        // helper taps that node next.
        compose.waitUntil(10_000) { compose.onAllNodes(logo).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun openDebugTools() {
        openAbout()
        // 300 ms gaps are well under the 1 000 ms gaps that still open the tools in the first
        // test.
        tapLogo(5, gapMillis = 300)
        waitFor("调试模式")
    }

    /** The restart applyApiAddress asks for: this activity finishes and a new MainActivity starts. */
    private fun assertRestartedWithoutSession() {
        // Waiting on isFinishing covers any delay before the restart finishes this activity.
        compose.waitUntil(10_000) { compose.activity.isFinishing }
        // nextStartedActivity pops the latest intent recorded by Robolectric's shadow; it is null
        // if nothing was started, and the next line then throws.
        val next: Intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The session token is gone after the restart, so changing the address also signs the user
        // out.
        assertNull(prefs("seltarix_session").getString("token", null))
    }

    @Test
    fun fiveQuickLogoTapsOpenTheDebugToolsAndSlowTapsDoNot() {
        openAbout()
        // Gaps of 2 500 ms are too slow: five such taps must not open the tools.
        tapLogo(5, gapMillis = 2_500)
        assertFalse(has("调试模式"))
        // Gaps of 1 000 ms do open them, so the accepted gap lies somewhere between 1 000 and 2
        // 500 ms.
        tapLogo(5, gapMillis = 1_000)
        waitFor("调试模式")
    }

    @Test
    fun addressPanelTestsWithoutSavingThenSavesAndRestarts() {
        openDebugTools()
        // Looked up once by its label and reused after each text replacement.
        val field = compose.onNodeWithText("根地址")
        click("测试连接")
        waitFor("服务与数据库连接正常。")
        // From here /health answers 503 with this message, which the panel shows as it stands.
        standIn.backend.failPath("/health", 503, "SYSTEM_MAINTENANCE", "系统维护中，请稍后再试。")
        click("测试连接")
        waitFor("系统维护中，请稍后再试。")
        // Testing a connection, even a failing one, leaves the stored address at the backend's
        // base URL.
        assertEquals(standIn.backend.baseUrl, prefs("seltarix_api").getString("api_base_url", null))
        // Text that is not an HTTP or HTTPS URL is refused with the validation message.
        field.performTextReplacement("127.0.0.1 端口")
        click("测试连接")
        waitFor("请输入有效的 HTTP 或 HTTPS 根地址。")
        field.performTextReplacement(standIn.backend.baseUrl)
        // Saving the address already in use does not restart; it only reports that the address is
        // current.
        click("保存地址")
        waitFor("当前已使用此地址。")
        // Same server under another host name, so the address differs while the server stays
        // reachable.
        val moved = standIn.backend.baseUrl.replace("127.0.0.1", "localhost")
        field.performTextReplacement(moved)
        click("保存地址")
        assertRestartedWithoutSession()
        assertEquals(moved, prefs("seltarix_api").getString("api_base_url", null))
    }

    @Test
    fun defaultAddressDropsTheSavedOneAndRestarts() {
        openDebugTools()
        click("使用默认地址")
        assertRestartedWithoutSession()
        // The key is removed rather than overwritten with a default value.
        assertFalse(prefs("seltarix_api").contains("api_base_url"))
    }

    @Test
    fun inviteSwitchIsShownAndRefreshReloadsIt() {
        openDebugTools()
        waitFor("服务端已开启邀请功能。")
        // Changed on the backend alone; 刷新 must fetch it again for the new text to appear.
        standIn.backend.inviteEnabled = false
        click("刷新")
        waitFor("服务端邀请功能关闭。")
    }

    @Test
    fun previewsOpenAndEachClosesWithBack() {
        openDebugTools()
        click("异常提示")
        waitFor("G01 全局消息")
        val dismiss = hasText("我知道了") and hasClickAction()
        click("预览错误弹窗")
        // The preview adds a second 我知道了 button; clicking the second match closes it and leaves
        // one.
        assertEquals(2, compose.onAllNodes(dismiss).fetchSemanticsNodes().size)
        compose.onAllNodes(dismiss)[1].performClick()
        compose.waitForIdle()
        assertEquals(1, compose.onAllNodes(dismiss).fetchSemanticsNodes().size)
        back()
        waitFor("调试模式")
        // 手机宽度 opens a phone-number form; tapping 获取验证码 with nothing typed shows the format error.
        click("手机宽度")
        click("获取验证码")
        waitFor("请输入正确的 11 位中国大陆手机号")
        back()
        waitFor("调试模式")
        click("异常显示")
        // Entries are labelled by 1-based index: index 0 is clicked as "X01 " plus its title,
        // index 1 as "X02 …".
        ExceptionPage.entries.forEachIndexed { index, page ->
            click("X0${index + 1} ${page.title}")
            waitFor(page.message)
            back()
            waitFor("全局异常 X01–X08")
        }
        back()
        waitFor("调试模式")
    }

    @Test
    fun failingPageReadsShowTheirErrorPageAndItsButtonsAct() {
        val center = "/api/orders/center"
        // times = 1 fails only the next call to the path, so the reload after it succeeds.
        standIn.backend.failPath(center, 503, "SERVICE_UNAVAILABLE", times = 1)
        click("订单")
        waitFor(ExceptionPage.Unavailable.title)
        click("重新加载")
        waitFor("今日订单")

        standIn.backend.failPath(center, 403, "PERMISSION_DENIED", times = 1)
        // Leaving for 首页 and coming back starts a fresh read, which hits the 403.
        click("首页")
        click("订单")
        waitFor(ExceptionPage.Forbidden.title)
        click("联系客服")
        waitFor("常见问题")

        standIn.backend.failPath(center, 404, "NOT_FOUND", times = 1)
        // Back leaves the support page before the third failing read.
        back()
        click("订单")
        waitFor(ExceptionPage.Missing.title)
        click("返回首页")
        // 返回首页 switches the bottom tab, so success is the 首页 tab becoming selected rather than
        // some text appearing.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("首页") and isSelected()).fetchSemanticsNodes().isNotEmpty() }

        // Signing the same phone in again on the backend replaces the app's session, so the next
        // read fails as replaced.
        standIn.backend.signIn(PHONE)
        click("订单")
        waitFor(ExceptionPage.Replaced.title)
        click("重新登录")
        waitFor("使用手机号登录，未注册用户验证后可注册。")
    }

    private companion object {
        const val PHONE = "13800138000"
    }
}
