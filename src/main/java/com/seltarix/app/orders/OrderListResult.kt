/*
 * Pairs a page of orders with an optional, nullable summary.
 */
package com.seltarix.app.orders

data class OrderListResult(val orders: List<OrderRecord>, val summary: OrderSummary? = null)
