/*
 * Defines four order center tabs, each pairing a display label with its OrderCenterTab value.
 */
package com.seltarix.app.ui.orders

import com.seltarix.app.orders.OrderCenterTab

enum class OrderTab(val label: String, val queryValue: OrderCenterTab) {
    ALL("全部", OrderCenterTab.ALL),
    PAID("付款订单", OrderCenterTab.PAID),
    SETTLED("结算订单", OrderCenterTab.SETTLED),
    INVALID("失效订单", OrderCenterTab.INVALID)
}
