/*
 * Fetches order lists and single orders from authenticated API endpoints and turns their JSON into
 * OrderRecord values. center and search build a query, call api.request, and pass the response to
 * decodeOrders, which maps each array element through decodeOrder. detail checks its id before the
 * call and decodes a single object.
 */
package com.seltarix.app.orders

import com.seltarix.app.network.ApiClient
import org.json.JSONObject

class OrderRepository(private val api: ApiClient) {
    suspend fun center(tab: OrderCenterTab): OrderListResult {
        val json = api.request(
            "/api/orders/center", query = mapOf("tab" to tab.name), authenticated = true
        )
        // If "summary" or any of its fields is missing, the org.json getters throw rather than
        // fall back to a default.
        val summary = json.getJSONObject("summary")
        return OrderListResult(
            orders = json.decodeOrders(),
            summary = OrderSummary(
                summary.getInt("todayOrders"),
                summary.getLong("todayEstimatedEarningsFen"),
                summary.getLong("monthSettledFen")
            )
        )
    }

    suspend fun search(filter: OrderSearchQuery): OrderListResult {
        val query = buildMap {
            // A blank keyword is left out, and "  shoes " is sent as "shoes".
            filter.keyword.trim().takeIf { it.isNotEmpty() }?.let { put("keyword", it) }
            // A null status or empty dates send no filter, and a status is sent by enum name, such
            // as SETTLED.
            filter.status?.let { put("status", it.name) }
            if (filter.startDate.isNotEmpty()) put("startDate", filter.startDate)
            if (filter.endDate.isNotEmpty()) put("endDate", filter.endDate)
        }
        val json = api.request("/api/orders", query = query, authenticated = true)
        return OrderListResult(json.decodeOrders())
    }

    suspend fun detail(id: String): OrderRecord {
        // The id becomes a path segment, so reject anything that could leave the orders path.
        require(id.isNotBlank() && id != "." && id != ".." && '/' !in id && '\\' !in id)
        val json = api.request("/api/orders/$id", authenticated = true)
        return json.decodeOrder()
    }
}

internal fun JSONObject.decodeOrders(): List<OrderRecord> {
    val array = getJSONArray("orders")
    // Keeps the server's order, and an empty array gives an empty list.
    return List(array.length()) { index -> array.getJSONObject(index).decodeOrder() }
}

internal fun JSONObject.decodeOrder(): OrderRecord {
    // An unknown image key gives a null image, but an unknown status makes valueOf throw.
    val imageKey = getString("image")
    // A null paidAt becomes "", while the other nullable fields become Kotlin null.
    return OrderRecord(
        getString("id"), OrderImage.entries.firstOrNull { it.name == imageKey },
        getString("name"), getString("price"), getString("commission"), OrderState.valueOf(getString("status")),
        getString("orderedAt"), if (isNull("paidAt")) "" else getString("paidAt"), getString("number"),
        if (isNull("settlementDate")) null else getString("settlementDate"),
        if (isNull("invalidationTime")) null else getString("invalidationTime"),
        if (isNull("actualCommission")) null else getString("actualCommission"),
        if (isNull("invalidationReason")) null else getString("invalidationReason")
    )
}
