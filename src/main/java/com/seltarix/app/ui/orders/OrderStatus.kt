package com.seltarix.app.ui.orders

import com.seltarix.app.orders.OrderState

/**
 * Every entry maps to an OrderState, its queryValue.
 */
enum class OrderStatus(val label: String, val queryValue: OrderState) {
    PENDING("待结算", OrderState.PENDING),
    SETTLED("已结算", OrderState.SETTLED),
    INVALID("已失效", OrderState.INVALID)
}
