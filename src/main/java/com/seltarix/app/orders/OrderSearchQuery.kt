/*
 * Search filters where an empty string or null status skips that filter.
 */
package com.seltarix.app.orders

data class OrderSearchQuery(
    val keyword: String = "", val status: OrderState? = null,
    val startDate: String = "", val endDate: String = ""
)
