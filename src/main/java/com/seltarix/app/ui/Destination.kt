/*
 * Enumerates navigation targets as a closed Serializable set: five singleton screens, plus Orders
 * and Profile, which each carry the page to show.
 */
package com.seltarix.app.ui

import com.seltarix.app.ui.orders.OrderPage
import com.seltarix.app.ui.profile.ProfilePage

import java.io.Serializable

sealed interface Destination : Serializable {
    data object Home : Destination
    data class Orders(val page: OrderPage) : Destination
    data class Profile(val page: ProfilePage) : Destination
    data object Auth : Destination
    data object AccountSecurity : Destination
    data object ApiSettings : Destination
    data object Debug : Destination
}
