/*
 * Exercises the signed-in home screen through MainActivity: typing, clearing, pasting from the
 * system clipboard, resolving share text and the failure pages a resolve leads to. Results are
 * checked as visible texts through compose semantics. Backend behaviour is steered through
 * standIn.backend: its lock holds a request, failPath forces an error and requests counts calls.
 * The companion's constants are shared with HomeGuestTest.
 */
package com.seltarix.app.home

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltarix.app.MainActivity
import com.seltarix.app.testing.StandInAppRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The home screen's jobs, signed in against the stand-in. */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    private val standIn = StandInAppRule(PHONE)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * A getter, so the service is read from whichever activity the rule holds at that moment; !!
     * fails fast if none is returned.
     */
    private val clipboard get() = compose.activity.getSystemService(ClipboardManager::class.java)!!

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * performTextInput adds to any text already in the field, so tests tap 清空 first when they need
     * a fresh value.
     */
    private fun type(text: String) = compose.onNodeWithContentDescription(FIELD).performTextInput(text)

    /**
     * onNodeWithText requires exactly one match, so this fails if the text appears zero or several
     * times.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun typePasteClearAndResolveEmpty() {
        waitFor(HOME)
        type("商品编号 SX1002")
        waitFor("商品编号 SX1002")
        click("清空")
        compose.waitForIdle()
        assertTrue(!shown("商品编号 SX1002"))
        // With the field empty, 一键解析 shows a prompt to paste first.
        click("一键解析")
        waitFor("请先粘贴商品分享内容")

        clipboard.setPrimaryClip(ClipData.newPlainText("share", "https://item.seltarix.example/SX1003"))
        click("粘贴")
        waitFor("https://item.seltarix.example/SX1003")
        // With the clipboard empty, 粘贴 only reports 剪贴板为空 and leaves the earlier paste in the
        // field.
        clipboard.clearPrimaryClip()
        click("粘贴")
        waitFor("剪贴板为空")
        assertTrue(shown("https://item.seltarix.example/SX1003"))
    }

    @Test
    fun resolveShowsLoadingThenResultCopiesAndGoesBack() {
        waitFor(HOME)
        type("商品编号 SX1001")
        // Holding the stand-in's lock keeps the request waiting, so the loading screen stays up.
        synchronized(standIn.backend.lock) {
            click("一键解析")
            waitFor("正在解析商品…")
        }
        waitFor("解析结果")
        // Figures the backend returns for SX1001; each is asserted with itself as the failure
        // message.
        for (text in listOf("降噪头戴式耳机", "¥349.00", "¥499.00", "¥399.00", "¥50.00", "¥41.88", "12%")) {
            assertTrue(text, shown(text))
        }
        click("复制")
        waitFor("已复制推广文案")
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The copied text opens with the title in 【】 and ends with the item link.
        assertTrue(copied, copied.startsWith("【降噪头戴式耳机】") && copied.endsWith("https://item.seltarix.example/SX1001"))
        // Back from the result keeps the typed text on home.
        Espresso.pressBack()
        waitFor(HOME)
        assertTrue(shown("商品编号 SX1001"))
    }

    @Test
    fun failuresRetryAndOpenTheManual() {
        waitFor(HOME)
        // SX9999 is not recognised, giving 未识别到商品; 重试 then returns to home.
        type("SX9999")
        click("一键解析")
        waitFor("未识别到商品")
        click("重试")
        waitFor(HOME)
        click("清空")
        // SX1006 resolves to an item with no promotion.
        type("SX1006")
        click("一键解析")
        waitFor("该商品暂无推广")
        click("查看使用手册")
        waitFor("推广教程")
        // Back from the manual returns to the same failure page, not to home.
        Espresso.pressBack()
        waitFor("该商品暂无推广")
        click("重试")
        waitFor(HOME)

        // No times argument, so this failure stays in place for the rest of the test.
        standIn.backend.failPath("/api/promotions/resolve", 503, "SERVICE_UNAVAILABLE", "服务维护中，请稍后再试。")
        click("清空")
        type("SX1001")
        click("一键解析")
        waitFor("服务维护中，请稍后再试。")
        // Three resolve POSTs in all, for SX9999, SX1006 and SX1001, so neither tap on 重试 sent
        // another request.
        assertEquals(3, standIn.backend.requests().count { it == "POST api/promotions/resolve" })
    }

    @Test
    fun bellOpensMessagesAndTipsOpenTutorialsWithoutGuestCard() {
        waitFor(HOME)
        assertTrue(!shown(GUEST))
        // The bell has no text, so it is found by its content description.
        compose.onNodeWithContentDescription("消息中心").performClick()
        waitFor("消息中心")
        Espresso.pressBack()
        waitFor(HOME)
        click("使用提示")
        waitFor("推广教程")
    }

    companion object {
        const val PHONE = "13800138000"
        const val HOME = "分享好物，轻松赚佣金"
        const val GUEST = "登录后即可获取专属推广链接"
        const val FIELD = "商品分享内容"
    }
}
