/*
 * Holds one order's display fields as strings. Settlement date, invalidation time, actual
 * commission and invalidation reason may be null.
 */
package com.seltarix.app.orders

data class OrderRecord(
    val id: String,
    val image: OrderImage?,
    val name: String,
    val price: String,
    val commission: String,
    val status: OrderState,
    val orderedAt: String,
    val paidAt: String,
    val number: String,
    val settlementDate: String?,
    val invalidationTime: String?,
    val actualCommission: String? = null,
    val invalidationReason: String? = null,
)
