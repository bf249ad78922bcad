package com.seltarix.app.ui.orders

import com.seltarix.app.orders.OrderRecord
import com.seltarix.app.orders.OrderSearchQuery

/** Builds the search query from the filter. */
fun OrderFilter.toQuery(): OrderSearchQuery = OrderSearchQuery(keyword, status?.queryValue, startDate, endDate)

/** Maps the record's status to its display status; throws if none matches. */
val OrderRecord.displayStatus: OrderStatus get() = OrderStatus.entries.first { it.queryValue == status }
