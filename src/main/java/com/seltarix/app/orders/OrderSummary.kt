/*
 * Order-center totals, where the Fen fields hold whole-number Long amounts.
 */
package com.seltarix.app.orders

data class OrderSummary(
    val todayOrders: Int, val todayEstimatedEarningsFen: Long, val monthSettledFen: Long
)
