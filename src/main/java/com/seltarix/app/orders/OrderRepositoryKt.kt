@file:JvmName("OrderRepositoryKt")

package com.seltarix.app.orders

import org.json.JSONObject

internal fun JSONObject.decodeOrders(): List<OrderRecord> {
    val array = getJSONArray("orders")
    return List(array.length()) { index -> array.getJSONObject(index).decodeOrder() }
}

/**
 * An unknown image name becomes a null image, but an unknown status makes valueOf throw, failing
 * the whole list.
 */
internal fun JSONObject.decodeOrder(): OrderRecord {
    val imageKey = getString("image")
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
