/*
 * Lists the order sub-screens and their arguments, all of them serializable.
 */
package com.seltarix.app.ui.orders

import java.io.Serializable

/** Serializable order sub-page state. */
sealed interface OrderPage : Serializable {
    data object Center : OrderPage

    /**
     * Defaults to the last seven days, whereas Search starts from an empty filter.
     */
    data class Filter(val filter: OrderFilter = OrderFilter.recent()) : OrderPage

    data class Search(val filter: OrderFilter = OrderFilter()) : OrderPage

    data class Detail(val orderId: String) : OrderPage
}
