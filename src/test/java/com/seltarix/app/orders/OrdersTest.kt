/*
 * Checks the orders tab end to end under Robolectric: the center's summary, status tabs and retry,
 * the filter page and its results, and an order's detail page. Expected figures come from the
 * backend account's seeded orders, read through the orders getter and formatted with fen. The UI
 * is therefore compared with the data it was served rather than with fixed numbers. Tabs are
 * matched by text plus the Tab role, because the same words can also appear as ordinary labels.
 */
package com.seltarix.app.orders

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltarix.app.MainActivity
import com.seltarix.app.testing.StandInAppRule
import com.seltarix.stub.Order
import com.seltarix.stub.TIME
import com.seltarix.stub.fen
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The 订单 tab, signed in against the stand-in's seeded orders, on a 360 dp wide phone. */
@RunWith(AndroidJUnit4::class)
class OrdersTest {
    private val standIn = StandInAppRule(PHONE)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Re-read on each access; !! fails if the backend has no account for PHONE.
     */
    private val orders: List<Order> get() = standIn.backend.account(PHONE)!!.orders

    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun waitFor(text: String) = compose.waitUntil(10_000) { count(text) > 0 }

    private fun tab(title: String) =
        compose.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    private fun openCenter() {
        waitFor("分享好物，轻松赚佣金")
        tab("订单").performClick()
        // 今日订单 marks the center as loaded.
        waitFor("今日订单")
    }

    /** Badge counts of the shown rows: 已付款 (pending in the center), 已结算, 已失效. */
    private fun badges() = listOf("已付款", "已结算", "已失效").map(::count)

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring
    fun centerShowsSummaryAndEachTabAndRetriesAFailedLoad() {
        openCenter()
        // Today's summary leaves out INVALID orders; its commission total and its count must both
        // be on screen.
        val today = orders.filter { it.orderedAt.toLocalDate() == LocalDate.now() && it.status != "INVALID" }
        compose.onNodeWithText(fen(today.sumOf { it.commissionFen })).assertExists()
        compose.onNodeWithText(today.size.toString()).assertExists()
        // Expected badge counts in the order PENDING, SETTLED, INVALID, the same order badges()
        // returns.
        val all = listOf("PENDING", "SETTLED", "INVALID").map { status -> orders.count { it.status == status } }
        assertEquals(all, badges())
        val first = orders.maxBy { it.orderedAt }
        compose.onAllNodes(hasText("订单金额：${fen(first.priceFen)}")).onFirst().assertExists()
        compose.onAllNodes(hasText("预计佣金：${fen(first.commissionFen)}")).onFirst().assertExists()

        listOf("付款订单", "结算订单", "失效订单").forEachIndexed { index, title ->
            tab(title).performClick()
            // Each status tab shows only its own badge: for 结算订单, index 1, the counts are 0,
            // all[1], 0.
            compose.waitUntil(10_000) { badges() == all.mapIndexed { i, n -> if (i == index) n else 0 } }
        }

        // This failure stays until clearFailures, so the reload from 全部 fails with 429.
        standIn.backend.failPath("/api/orders/center", 429, "TOO_MANY_REQUESTS", "订单查询过于频繁。")
        tab("全部").performClick()
        waitFor("订单查询过于频繁。")
        standIn.backend.clearFailures()
        compose.onNodeWithText("重试").performClick()
        compose.waitUntil(10_000) { badges() == all }

        // The center keeps its tab while an order's detail is open above it.
        val settled = listOf(0, all[1], 0)
        tab("结算订单").performClick()
        compose.waitUntil(10_000) { badges() == settled }
        // The first 已结算 row is expected to be the newest settled order, whose commission the next
        // wait looks for.
        compose.onAllNodes(hasText("已结算")).onFirst().performScrollTo().performClick()
        waitFor("预计佣金：${fen(orders.filter { it.status == "SETTLED" }.maxBy { it.orderedAt }.commissionFen)}")
        // Both commission amounts are drawn in full side by side on a 360 dp phone.
        listOf("预计佣金：", "实际佣金：").forEach { label ->
            val layouts = mutableListOf<TextLayoutResult>()
            // GetTextLayoutResult fills the list from the label's node in the unmerged tree;
            // single() requires exactly one layout.
            compose.onNodeWithText(label, substring = true, useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            assertFalse(label, layouts.single().hasVisualOverflow)
        }
        compose.onNodeWithContentDescription("返回").performClick()
        // Back from the detail, the center is still on 结算订单.
        compose.waitUntil(10_000) { count("今日订单") > 0 && badges() == settled }
        // Leaving the tab pops the center, so opening it again starts on 全部.
        tab("首页").performClick()
        tab("订单").performClick()
        compose.waitUntil(10_000) { badges() == all }
    }

    @Test
    fun filterChecksTheRangeResetsAndSearchesMatchingOrders() {
        openCenter()
        compose.onNodeWithContentDescription("筛选订单").performClick()
        waitFor("订单筛选")
        // A custom end date before the preset's start is refused.
        compose.onNodeWithText(LocalDate.now().toString()).performClick()
        // The dialog's text field takes digits only; 01012020 comes out as 2020-01-01.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("01012020")
        compose.onNode(hasText("确定") and hasAnyAncestor(isDialog())).performClick()
        waitFor("2020-01-01")
        // Confirming with an end before the preset's start shows the range error.
        compose.onNodeWithText("确定").performClick()
        waitFor("开始日期不能晚于结束日期")
        compose.onNodeWithText("重置").performClick()
        // 重置 clears the error and restores today as the single shown end date.
        compose.waitUntil(10_000) { count("开始日期不能晚于结束日期") == 0 && count(LocalDate.now().toString()) == 1 }

        val wanted = orders.first { it.status == "PENDING" }.item.title
        // The keyword is the first pending order's title, so at least one result matches.
        compose.onNode(hasSetTextAction()).performTextInput(wanted)
        // 近30天 starts 29 days before today, which the expected set below reproduces with
        // minusDays(29).
        compose.onNodeWithText("近30天").performClick()
        compose.onNodeWithText("待结算").performScrollTo().performClick()
        compose.onNodeWithText("确定").performClick()
        waitFor("搜索结果")
        val from = LocalDate.now().minusDays(29)
        val matching = orders.filter { it.status == "PENDING" && it.item.title == wanted && !it.orderedAt.toLocalDate().isBefore(from) }
        // Each result row shows 待结算, so its count equals the number of matches.
        compose.waitUntil(10_000) { count("待结算") == matching.size }
        // Titles are counted outside the editable field, which holds the same keyword.
        assertEquals(matching.size, compose.onAllNodes(hasText(wanted) and !hasSetTextAction()).fetchSemanticsNodes().size)
        assertEquals(0, count("已结算") + count("已失效"))
        // A keyword searched on the results page replaces the whole filter: an empty one lists every order.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.onNode(hasSetTextAction()).performImeAction()
        // The empty search drops the status and date limits as well, so every seeded order is
        // listed.
        compose.waitUntil(10_000) { listOf("待结算", "已结算", "已失效").sumOf(::count) == orders.size }
        // Back on the filter page, the draft is as it was left.
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("订单筛选")
        // The filter page still holds the earlier keyword.
        compose.onNode(hasSetTextAction() and hasText(wanted)).assertExists()
    }

    @Test
    fun detailShowsTheOrderCopiesItsNumberAndOpensSupport() {
        openCenter()
        val invalid = orders.first { it.status == "INVALID" }
        // The test relies on the first 已失效 row on screen being the first INVALID entry in orders.
        compose.onNodeWithText("已失效").performScrollTo().performClick()
        waitFor("失效订单详情")
        waitFor("订单金额：${fen(invalid.priceFen)}")
        // An invalid order shows ¥0.00 actual commission, its number, the reason and both times
        // formatted with TIME; invalidAt!! fails if the order has no invalid time.
        listOf("预计佣金：${fen(invalid.commissionFen)}", "实际佣金：¥0.00", invalid.number, "失效原因", "买家已退款，订单失效",
            invalid.orderedAt.format(TIME), invalid.invalidAt!!.format(TIME)).forEach { compose.onNodeWithText(it).assertExists() }

        // The copy button has no text, so it is found by its content description.
        compose.onNodeWithContentDescription("复制订单编号").performClick()
        waitFor("已复制订单编号")
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(invalid.number, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // 联系客服 opens support, recognised by its service hours.
        compose.onNodeWithText("联系客服").performClick()
        waitFor("每天 09:00-21:00")
    }

    private companion object {
        const val PHONE = "13800138000"
    }
}
