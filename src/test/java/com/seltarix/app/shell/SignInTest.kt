/*
 * Runs sign-in, registration and the agreement dialog against the standIn backend with no session.
 * An empty compose rule is used and each test launches MainActivity itself, so backend switches
 * and failures set beforehand already apply to the app's first requests. The helpers find the
 * phone and code fields by content description, clear them before typing, and tick the consent box
 * through its semantics click action. Two private helpers reach past the UI: featuresLoading reads
 * BackendViewModel's private featuresJob by reflection, and postCode asks the backend for a code
 * directly over HTTP.
 */
package com.seltarix.app.shell

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltarix.app.MainActivity
import com.seltarix.app.network.BackendViewModel
import com.seltarix.app.testing.StandInAppRule
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Sign-in, registration and the agreements, signed out against the stand-in. */
@RunWith(AndroidJUnit4::class)
class SignInTest {
    private val standIn = StandInAppRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun hasRole(role: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, role)

    /**
     * Launches and waits for the guest card, so each test starts from a drawn, signed-out Home;
     * callers close the scenario with use.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { waitFor(GUEST) }

    /**
     * Clearing first makes a later call replace the earlier number instead of appending to it.
     */
    private fun typePhone(phone: String) = compose.onNodeWithContentDescription("手机号码").run {
        performTextClearance()
        performTextInput(phone)
    }

    private fun sendCode(phone: String) {
        typePhone(phone)
        click("获取短信验证码")
    }

    private fun enterCode(code: String) {
        compose.onNodeWithContentDescription("短信验证码").run {
            performTextClearance()
            performTextInput(code)
        }
        click("验证并继续")
    }

    /**
     * The consent box is scrolled into view and then clicked through its OnClick semantics action.
     */
    private fun consent() = compose.onNodeWithContentDescription("同意用户服务协议和隐私政策")
        .performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun signInWithSmsCodeOpensThePageThatAskedForIt() = launch().use {
        standIn.backend.signIn(PHONE)
        compose.onNode(hasText("订单") and hasRole(Role.Tab)).performClick()
        waitFor("获取短信验证码")
        // A five-digit number must fail the 11-digit check, and a valid number typed before
        // consent must fail the agreement check.
        sendCode("12345")
        waitFor("请输入正确的 11 位中国大陆手机号")
        sendCode(PHONE)
        waitFor("请先阅读并同意用户服务协议和隐私政策")
        consent()
        // A code already sent to this number from elsewhere: the stand-in answers 429 with Retry-After.
        postCode(OTHER)
        sendCode(OTHER)
        // The app must show the backend's Retry-After wait as a countdown message.
        waitFor("秒后重新获取验证码", substring = true)
        sendCode(PHONE)
        waitFor("请输入验证码")
        waitFor("s 后重发", substring = true)
        val code = standIn.backend.lastCode(PHONE)!!
        // Picks a code that is sure to differ from the real one: 111111 if the code sent is
        // 000000, and 000000 otherwise.
        enterCode(if (code == "000000") "111111" else "000000")
        waitFor("验证码错误，请重新输入。")
        enterCode(code)
        // The right code signs in and opens the 订单 page that first asked for sign-in.
        waitFor("今日订单")
        // Sign-in and account security share one send state: the code just sent still counts down.
        compose.onNode(hasText("我的") and hasRole(Role.Tab)).performClick()
        waitFor("账户安全")
        click("账户安全")
        waitFor("修改手机号")
        click("修改手机号")
        waitFor("s 后重发", substring = true)
    }

    @Test
    fun registerNewPhoneShowsInviteErrorsOnTheField() = launch().use {
        click("登录")
        consent()
        sendCode(NEW_PHONE)
        waitFor("请输入验证码")
        enterCode(standIn.backend.lastCode(NEW_PHONE)!!)
        waitFor("完成注册")
        compose.onNodeWithContentDescription("昵称（选填）").performTextInput("小新")
        // An unknown invite code must be reported on the field, and clearing that optional field
        // lets registration finish with only the nickname.
        compose.onNodeWithContentDescription("邀请码（选填）").performTextInput("ZZZZ99")
        click("完成注册")
        waitFor("邀请码无效，请核对后重试。")
        compose.onNodeWithContentDescription("邀请码（选填）").performTextClearance()
        click("完成注册")
        // The register page shows no guest card either: wait for the signed-in home it returns to.
        waitFor(HOME)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(GUEST)).fetchSemanticsNodes().isEmpty() }
        // The nickname typed at registration is stored on the new account.
        assertEquals("小新", standIn.backend.account(NEW_PHONE)!!.nickname)
    }

    @Test
    fun inviteSwitchIsRetriedOnForegroundAndReloadedAfterSignIn() {
        // Invites are off and the first features load answers 503; both are set before launch so
        // that the first load meets them.
        standIn.backend.inviteEnabled = false
        standIn.backend.failPath("/api/features", 503, "SERVICE_UNAVAILABLE", times = 1)
        // Counts the features requests the backend has seen. Through the loop below, the failed
        // first load makes 1 and the first return to the foreground makes 2; the second return
        // adds none, and registering adds the third.
        val loads = { standIn.backend.requests().count { it == "GET api/features" } }
        launch().use { scenario ->
            // The failed first load is retried on the next return to the foreground, and only then.
            repeat(2) {
                // Seen by the stand-in is not yet answered in the app: wait until its load has ended.
                compose.waitUntil(10_000) { loads() == it + 1 && !featuresLoading(scenario) }
                scenario.moveToState(Lifecycle.State.CREATED)
                scenario.moveToState(Lifecycle.State.RESUMED)
            }
            compose.onNode(hasText("我的") and hasRole(Role.Tab)).performClick()
            click("登录")
            consent()
            sendCode(NEW_PHONE)
            waitFor("请输入验证码")
            enterCode(standIn.backend.lastCode(NEW_PHONE)!!)
            waitFor("完成注册")
            // While invites are off, the register page has no invite code field.
            compose.onNodeWithContentDescription("邀请码（选填）").assertDoesNotExist()
            // Invites are switched on before registration finishes, so the reload after sign-in
            // must bring 邀请好友赚佣金 onto the screen.
            standIn.backend.inviteEnabled = true
            click("完成注册")
            waitFor("邀请好友赚佣金")
            assertEquals(3, loads())
        }
    }

    @Test
    fun agreementDialogLoadsTheDocumentWithRetry() = launch().use {
        click("登录")
        // Only the first agreement load fails, so 重试 must then load the document.
        standIn.backend.failPath("/api/content/about", 503, "SERVICE_UNAVAILABLE", times = 1)
        click("《用户服务协议》")
        waitFor("服务暂时不可用，请稍后重试。")
        compose.onNodeWithText("重试").performClick()
        waitFor("欢迎使用巧购", substring = true)
        compose.onNodeWithText("关闭").performClick()
        // Closing the dialog removes the document's text from the screen.
        compose.onNodeWithText("欢迎使用巧购", substring = true).assertDoesNotExist()
    }

    private fun featuresLoading(scenario: ActivityScenario<MainActivity>): Boolean {
        // Starts as true, so a reading that never ran counts as still loading.
        var loading = true
        scenario.onActivity { activity ->
            val job = BackendViewModel::class.java.getDeclaredField("featuresJob").apply { isAccessible = true }
                .get(ViewModelProvider(activity)[BackendViewModel::class.java]) as Job?
            loading = job?.isActive == true
        }
        return loading
    }

    private fun postCode(phone: String) {
        // baseUrl is joined to the path as it is, and the request must answer 200 for the test to
        // go on.
        val connection = URL(standIn.backend.baseUrl + "api/auth/code").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("""{"phone":"$phone","consent":true}""".toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    private companion object {
        const val PHONE = "13800138000"
        const val OTHER = "13700137000"
        const val NEW_PHONE = "13900139000"
        const val GUEST = "登录后即可获取专属推广链接"
        const val HOME = "分享好物，轻松赚佣金"
    }
}
