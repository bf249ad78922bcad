/*
 * Drives the 我的 tab of MainActivity through Compose semantics while StandInAppRule serves a
 * backend signed in as PHONE, then checks both the screen and that backend's account record. Each
 * test reaches its page with open, which taps the tab and then each entry label in turn. The
 * click, type and waitFor helpers poll for up to ten seconds before acting, because pages load
 * asynchronously. Assertions read account afresh on every access, so they see what the app's
 * requests changed. ProfileSignedOutTest starts the same app with no phone and checks that the tab
 * asks for sign-in instead of showing member data.
 */
package com.seltarix.app.profile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.seltarix.app.MainActivity
import com.seltarix.app.testing.StandInAppRule
import com.seltarix.app.ui.formatYuan
import com.seltarix.stub.Withdrawal
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The 我的 tab against the stand-in, signed in as [PHONE]. */
@RunWith(RobolectricTestRunner::class)
class ProfilePagesTest {
    private val standIn = StandInAppRule(PHONE)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain puts standIn outside compose, so the backend is ready before MainActivity launches
     * and is torn down only after it.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * A getter, not a stored value: each read asks the backend again, so assertions made after an
     * action see the updated account; the !! fails the test if PHONE has no account.
     */
    private val account get() = standIn.backend.account(PHONE)!!

    /**
     * Counts matching semantics nodes without asserting, so callers can wait for an exact number,
     * including zero.
     */
    private fun count(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { count(text, substring) > 0 }

    /**
     * Waits for the label, then takes the first node that has the text and also takes clicks,
     * because the same words can appear as plain text too. A failed performScrollTo is ignored so
     * that nodes outside a scrollable container can still be clicked.
     */
    private fun click(text: String) {
        waitFor(text)
        val node = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /**
     * Text fields are matched by their label text, and performTextReplacement swaps the whole
     * content, so an empty value clears the field.
     */
    private fun type(label: String, value: String) {
        waitFor(label)
        compose.onAllNodes(hasText(label)).onFirst().performTextReplacement(value)
    }

    /**
     * Taps the top bar's back icon by its content description rather than pressing system back.
     */
    private fun back() {
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForIdle()
    }

    /**
     * Always starts from the 我的 tab, then taps each entry label in the order given; with no
     * entries it only opens the tab.
     */
    private fun open(vararg entries: String) {
        click("我的")
        entries.forEach(::click)
    }

    @Test
    fun mineShowsMemberAndPersonalInfoChanges() {
        open()
        // The phone 13800138000 must show masked as 138****8000, keeping the first three and last
        // four digits.
        waitFor("138****8000")
        waitFor("累计收益")
        click("用户8000")
        // An empty nickname must be refused with the 1-16 character message before a valid one is
        // saved.
        type("昵称", "")
        click("保存昵称")
        waitFor("昵称为1-16个字符。")
        type("昵称", "小林")
        click("保存昵称")
        waitFor("已修改昵称")
        click("女")
        // The gender choice has no save button of its own, so the test polls the backend until it
        // reads female.
        compose.waitUntil(10_000) { account.gender == "female" }
        assertEquals("小林", account.nickname)
        back()
        waitFor("小林")
    }

    @Test
    fun walletAndIncomePerPeriod() {
        open("我的钱包")
        waitFor(account.availableFen().formatYuan())
        waitFor("最低提现金额 ¥10.00")
        click("收益明细")
        // Expected +¥ income rows for each period filter: 2 today, 0 yesterday, 4 for seven days
        // and 6 for thirty. Each count must match exactly, and a count of zero must also show the
        // empty-list message.
        mapOf("今日" to 2, "昨日" to 0, "近7天" to 4, "近30天" to 6).forEach { (period, records) ->
            click(period)
            compose.waitUntil(10_000) { count("+¥", substring = true) == records }
            if (records == 0) waitFor("暂无收益记录")
        }
    }

    @Test
    fun withdrawChecksBoundsSetsAccountAndShowsRecord() {
        // Balance in fen, read before any withdrawal; every bound and the final deduction are
        // derived from it.
        val before = account.availableFen()
        open("我的钱包", "去提现")
        // One yuan is below the ¥10.00 minimum, so the range message must run from ¥10.00 to the
        // whole balance.
        type("提现金额", "1")
        click("提现")
        waitFor("提现金额需在 ¥10.00 至 ${before.formatYuan()} 之间。")
        // 全部提现 fills in the exact balance as a plain decimal: a balance of 12345 fen would appear
        // as 123.45.
        click("全部提现")
        waitFor(java.math.BigDecimal.valueOf(before, 2).toPlainString())
        // One fen above the balance, for example 12346 fen typed as 123.46, must fail the same
        // range check.
        type("提现金额", java.math.BigDecimal.valueOf(before + 1, 2).toPlainString())
        click("提现")
        waitFor("提现金额需在 ¥10.00 至 ${before.formatYuan()} 之间。")
        type("提现金额", "20")
        click("提现")
        // A valid 20 yuan still needs a payout account, which is then set inline as WeChat and
        // shown masked as wx****01.
        waitFor("请选择收款账户。")
        click("去设置")
        type("微信账号", "wx_user01")
        click("保存")
        waitFor("微信 wx****01")
        waitFor("可提现余额 ${before.formatYuan()}")
        click("提现")
        click("确定")
        waitFor("审核中")
        // 20 yuan is 2_000 fen, and it leaves the available balance as soon as the withdrawal
        // shows as under review.
        assertEquals(before - 2_000, account.availableFen())
        back()
        waitFor("可提现余额 ${(before - 2_000).formatYuan()}")
        assertEquals("WECHAT", account.withdrawals.last().method)
    }

    @Test
    fun lostWithdrawalAnswerIsLookedUpAndSentOnceWithItsKey() {
        // Only the first POST to the withdrawals endpoint answers 503, so the app's first
        // submission gets no answer while later ones go through.
        standIn.backend.failPath("/api/wallet/withdrawals", 503, "SERVICE_UNAVAILABLE", method = "POST", times = 1)
        open("我的钱包", "去提现")
        type("提现金额", "12.5")
        click("支付宝 138****8000")
        click("提现")
        click("确定")
        // After the unanswered POST the app looked the request up and found nothing, so no
        // withdrawal was created; the size of 1 is the account's earlier record.
        waitFor("暂未查到原申请。您可以重新确认并提交同一笔申请。")
        assertEquals(1, account.withdrawals.size)
        click("提现")
        click("确定")
        waitFor("审核中")
        val created = account.withdrawals.last()
        assertEquals(2, account.withdrawals.size)
        // The typed 12.5 yuan is stored as 1_250 fen.
        assertEquals(1_250L, created.amountFen)
        // The lookup asked for the key that the created withdrawal carries, and exactly two POSTs
        // reached the backend, so the resubmission reused the first attempt's key.
        assertTrue("GET api/wallet/withdrawals/requests/${created.key}" in standIn.backend.requests())
        assertEquals(2, standIn.backend.requests().count { it == "POST api/wallet/withdrawals" })
    }

    @Test
    fun withdrawalRecordsFilteredByStatus() {
        // Adds a 1_500 fen Alipay withdrawal W9 beside the account's earlier records; the list
        // must show it as 审核中.
        val alipay = account.payout("ALIPAY")!!
        account.withdrawals += Withdrawal("W9", null, 1_500, "ALIPAY", alipay.id!!, alipay.version, "138****8000", standIn.backend.now())
        open("提现记录")
        waitFor("审核中")
        // The 已到账 filter tab is itself one of the counted nodes. With all records shown there are
        // two, under 提现中 only the tab remains, and under 已到账 the count is the tab plus one settled
        // record.
        assertEquals(2, count("已到账"))
        click("提现中")
        compose.waitUntil(10_000) { count("已到账") == 1 && count("审核中") == 1 }
        click("已到账")
        compose.waitUntil(10_000) { count("审核中") == 0 && count("已到账") == 2 }
        click("失败")
        waitFor("暂无提现记录")
    }

    @Test
    fun payoutAccountsListAndSet() {
        open("收款账户")
        waitFor("138****8000")
        // Saving with the account field still empty must be refused before a WeChat account is
        // entered.
        click("去设置")
        click("保存")
        waitFor("请输入完整的收款账号。")
        type("微信账号", "wx_user01")
        click("保存")
        waitFor("wx****01")
        assertEquals("wx_user01", account.payout("WECHAT")!!.account)
    }

    @Test
    fun invitePagesWithCodeCopyShareHistoryAndRewards() {
        open("邀请好友赚佣金")
        waitFor("好友注册")
        click("邀请规则 ›")
        // The rules dialog is matched on part of its text and closed before the invite page opens.
        waitFor("好友通过你的邀请码注册并完成首单", substring = true)
        click("关闭")
        click("立即邀请")
        waitFor(account.inviteCode)
        compose.onNodeWithContentDescription("邀请码二维码").assertExists()
        // The clipboard's first item must hold exactly the account's invite code.
        click("复制")
        waitFor("已复制")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        assertEquals(account.inviteCode, clipboard.primaryClip!!.getItemAt(0).text)
        click("分享邀请")
        // Sharing must start a chooser, which Robolectric records as the next started activity
        // instead of showing it.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity).nextStartedActivity.action)
        back()
        click("我的邀请")
        waitFor("2人")
        back()
        click("奖励明细")
        waitFor("+¥5.00")
    }

    @Test
    fun messageCentreLists() {
        open("消息中心")
        waitFor("欢迎加入巧购")
    }

    @Test
    fun settingsSaveNotificationsClearCacheAndSignOut() {
        // A 4_096-byte file in the activity's cache directory makes clearing the cache observable,
        // because it must be gone afterwards.
        val cached = File(compose.activity.cacheDir, "profile-test").apply { writeBytes(ByteArray(4_096)) }
        open("设置")
        // Waits until some toggle is enabled before clicking the first one, which must turn
        // notifications off both on screen and in the backend.
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        waitFor("消息通知已关闭")
        assertFalse(account.notificationEnabled)
        click("清除缓存")
        click("确定")
        waitFor("已清理缓存")
        assertFalse(cached.exists())
        click("退出登录")
        click("确定")
        // Sign-out counts as finished once the session preferences no longer hold a token.
        compose.waitUntil(10_000) { session().getString("token", null) == null }
    }

    @Test
    fun supportHelpAboutTutorials() {
        open("联系客服")
        waitFor("每天 09:00-21:00")
        back()
        // From here the support content request answers 503, so reopening the page must show the
        // fallback that points to the FAQ.
        standIn.backend.failPath("/api/content/support", 503, "SERVICE_UNAVAILABLE")
        click("联系客服")
        waitFor("在线客服暂不可用，可以先查看常见问题。")
        back()
        click("帮助中心")
        waitFor("提现什么时候到账？")
        back()
        click("关于巧购")
        click("隐私政策")
        waitFor("我们仅收集提供服务所必需的信息", substring = true)
        click("关闭")
        back()
        click("推广教程")
        waitFor("新手入门")
    }

    /**
     * The seltarix_session preferences, whose token key the sign-out test expects to be cleared.
     */
    private fun session() = RuntimeEnvironment.getApplication().getSharedPreferences("seltarix_session", Context.MODE_PRIVATE)

    companion object {
        const val PHONE = "13800138000"
    }
}

/** Signed out, 我的 invites sign-in and hides the member's data. */
@RunWith(RobolectricTestRunner::class)
class ProfileSignedOutTest {
    /**
     * No phone is given, so the app starts without a session.
     */
    private val standIn = StandInAppRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun mineInvitesSignIn() {
        compose.onAllNodes(hasText("我的") and hasClickAction()).onFirst().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("登录 / 注册")).fetchSemanticsNodes().isNotEmpty() }
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("seltarix_session", Context.MODE_PRIVATE).getString("token", null))
        // Member figures such as 累计收益 must not be rendered at all while signed out.
        assertEquals(0, compose.onAllNodes(hasText("累计收益")).fetchSemanticsNodes().size)
        compose.onAllNodes(hasText("登录 / 注册") and hasClickAction()).onFirst().performClick()
        // Tapping 登录 / 注册 must lead to the phone sign-in page.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("使用手机号登录，未注册用户验证后可注册。")).fetchSemanticsNodes().isNotEmpty() }
    }
}
