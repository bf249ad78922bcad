/*
 * Renders the detail page for one promotion order. It loads the record through
 * rememberOrderRequest and shows the request feedback until an OrderLoad.Ready arrives. Once
 * loaded, it stacks a summary card, an info card and a status card in one scrolling column. The
 * displayed status picks the page title, which time row the info card shows, and whether the last
 * card lists an invalidation reason or a three-step progress list. The support footer appears only
 * once a record exists, and copying the order number runs in a coroutine from this screen's scope.
 */
package com.seltarix.app.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seltarix.app.orders.OrderRecord
import com.seltarix.app.orders.OrderRepository
import com.seltarix.app.ui.LocalSeltarixFeedback
import com.seltarix.app.ui.PromotionAction
import com.seltarix.app.ui.PromotionActionStyle
import com.seltarix.app.ui.PromotionCopyIconButton
import com.seltarix.app.ui.PromotionGlyph
import com.seltarix.app.ui.PromotionSymbol
import com.seltarix.app.ui.fitsSingleRow

import kotlinx.coroutines.launch

@Composable
fun OrderDetailScreen(
    repository: OrderRepository,
    orderId: String,
    onBack: () -> Unit,
    onSupport: () -> Unit,
) {
    // Repository and orderId are passed alongside the fetch lambda. The returned pair's first
    // element is the load state, and both elements go to OrderRequestFeedback while no record is
    // ready.
    val load = rememberOrderRequest(repository, orderId) { repository.detail(orderId) }
    // Any state other than Ready leaves order null, which hides the footer and switches the body
    // to feedback.
    val order = (load.first as? OrderLoad.Ready)?.value
    // A null order is never equal to INVALID, so the plain title shows while loading or on
    // failure.
    val isInvalidOrder = order?.displayStatus == OrderStatus.INVALID
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    val feedback = LocalSeltarixFeedback.current
    // The content lambda applies the scaffold padding and then consumes those insets, so nested
    // layouts do not pad for them again. The 12 dp sides and 14 dp bottom are extra page margins
    // on top of that.
    OrderPageLayout(
        title = if (isInvalidOrder) "失效订单详情" else "订单详情",
        onBack = onBack,
        bottomBar = {
            if (order != null) {
                OrderFooter(Color(0xfffff7fa), 12.dp, false) {
                    PromotionAction(
                        label = "联系客服",
                        onClick = onSupport,
                        modifier = Modifier.fillMaxWidth(),
                        style = PromotionActionStyle.Outline,
                        icon = PromotionSymbol.Headset,
                        minimumHeight = 46.dp,
                    )
                }
            }
        },
    ) { padding -> Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .verticalScroll(rememberScrollState())
            .padding(start = 12.dp, end = 12.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (order == null) OrderRequestFeedback(load.first, load.second) else {
            OrderDetailSummary(order)
            // The click callback cannot suspend itself, so copyOrderNumber is started in the
            // screen's coroutine scope with the clipboard and feedback captured from this
            // composition.
            OrderInfo(order) { scope.launch { copyOrderNumber(clipboard, order, feedback) } }
            OrderDetailStatus(order)
        }
    } }
}

@Composable
private fun OrderDetailSummary(order: OrderRecord) {
    OrderSurface {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // fitsSingleRow receives the available width, 300 dp and the font scale. When it
            // returns true, the thumbnail grows from 72×78 dp to 104×110 dp, and the name, badge
            // and both commissions sit side by side. Otherwise they stack vertically.
            val singleRow = fitsSingleRow(maxWidth, 300.dp, LocalDensity.current.fontScale)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OrderThumbnail(order, Modifier.size(if (singleRow) 104.dp else 72.dp, if (singleRow) 110.dp else 78.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The name's weight(1f) lets a long name wrap while the badge keeps its own width
                // at the row's end.
                if (singleRow) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Text(
                        order.name,
                        modifier = Modifier.weight(1f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    OrderStatusBadge(order.displayStatus)
                } else {
                    Text(
                        order.name,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    OrderStatusBadge(order.displayStatus)
                }
                PriceLine("订单金额", order.price, 20)
                if (singleRow) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) { PriceLine("预计佣金", order.commission, 14) }
                        Column(Modifier.weight(1f)) { ActualCommission(order.actualCommission) }
                    }
                } else {
                    PriceLine("预计佣金", order.commission, 14)
                    ActualCommission(order.actualCommission)
                }
            }
            }
        }
    }
}

@Composable
private fun ActualCommission(amount: String?) {
    // Without an amount, the label still appears with a dash, in smaller muted text instead of a
    // price line.
    if (amount != null) {
        PriceLine("实际佣金", amount, 14)
    } else {
        Text(
            "实际佣金：—",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun OrderInfo(order: OrderRecord, copyNumber: () -> Unit) {
    OrderSurface {
        OrderSectionTitle("订单信息", PromotionSymbol.Order)
        Column {
            // A blank number shows a dash and omits the copy button, so copyNumber is only offered
            // when there is text to copy.
            InfoRow("订单编号", order.number.ifBlank { "—" }) {
                if (order.number.isNotBlank()) {
                    PromotionCopyIconButton("复制订单编号", copyNumber)
                }
            }; InfoRow("下单时间", order.orderedAt)
            InfoRow("付款时间", order.paidAt.ifBlank { "—" })
            // Only the timestamp that fits the current status is shown. For a pending order, a
            // settlement date d becomes "预计 d", and a missing value in any branch falls back to a
            // dash.
            when (order.displayStatus) {
                OrderStatus.INVALID -> InfoRow("失效时间", order.invalidationTime ?: "—")
                OrderStatus.SETTLED -> InfoRow("结算时间", order.settlementDate ?: "—")
                OrderStatus.PENDING -> InfoRow("结算时间", order.settlementDate?.let { "预计 $it" } ?: "—")
            }
        }
    }
}
/**
 * Each row draws its own divider above itself, so even the first row is separated from the section
 * title. Label and value area split the width 1:2. Inside the value area, the text takes the
 * leftover space and is right-aligned, pushing the optional action to the far edge.
 */
@Composable
private fun InfoRow(label: String, value: String, action: @Composable () -> Unit = {}) {
    HorizontalDivider(color = Color(0xfff0edf0))
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        Row(
            modifier = Modifier.weight(2f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(value, modifier = Modifier.weight(1f), fontSize = 13.sp, textAlign = TextAlign.End)
            action()
        }
    }
}
@Composable
private fun OrderDetailStatus(order: OrderRecord) {
    val invalid = order.displayStatus == OrderStatus.INVALID
    OrderSurface {
        OrderSectionTitle(
            if (invalid) "失效原因" else "订单进度",
            if (invalid) PromotionSymbol.Info else PromotionSymbol.Chart,
        )
        if (invalid) {
            // Blank reasons are treated like null and replaced by the 暂无失效原因 placeholder.
            val reason = order.invalidationReason?.takeIf { it.isNotBlank() } ?: "暂无失效原因"
            Text(
                reason,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.shapes.medium)
                    .padding(12.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        } else {
            // Ordering is always marked done, payment once paidAt is non-blank, and settlement
            // only for SETTLED. A paid pending order therefore shows two filled dots and one
            // outlined dot.
            OrderProgressStep("下单", order.orderedAt, "用户已下单，生成推广订单", true)
            OrderProgressStep(
                "付款",
                order.paidAt.ifBlank { "等待付款" },
                "用户付款后订单生效",
                order.paidAt.isNotBlank(),
            )
            val settled = order.displayStatus == OrderStatus.SETTLED
            OrderProgressStep(
                "结算",
                if (settled) order.settlementDate ?: "—" else "等待订单确认收货",
                "有效订单完成结算后发放佣金",
                settled,
            )
        }
    }
}
/**
 * Shared heading for the info and status cards, with the glyph placed before the title.
 */
@Composable
private fun OrderSectionTitle(title: String, symbol: PromotionSymbol) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        PromotionGlyph(symbol)
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    }
}
/**
 * A done step gets a dot filled and bordered in primary, and an open step gets a surface-filled
 * dot with a pink border. The 3 dp top padding moves the 13 dp dot down toward the title's first
 * line.
 */
@Composable
private fun OrderProgressStep(title: String, date: String, description: String, done: Boolean) {
    Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .padding(top = 3.dp)
                .size(13.dp)
                .background(if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface, CircleShape)
                .border(2.dp, if (done) MaterialTheme.colorScheme.primary else Color(0xfffb7197), CircleShape),
        )
        Column(Modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(date, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
