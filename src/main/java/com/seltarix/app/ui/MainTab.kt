package com.seltarix.app.ui

import com.seltarix.app.ui.orders.OrderPage
import com.seltarix.app.ui.profile.ProfilePage

/**
 * The three root tabs of the bottom navigation, each with its title, icon and
 * top-level [Destination]. The Orders tab lands on the order center.
 */
internal enum class MainTab(
    val title: String,
    val icon: PromotionSymbol,
    val destination: Destination,
) {
    /**
     * Each tab's destination is where that tab lands when chosen, so Orders opens the order center
     * and Profile opens the Mine page rather than a bare section root.
     */
    Home("首页", PromotionSymbol.Home, Destination.Home),
    Orders("订单", PromotionSymbol.Order, Destination.Orders(OrderPage.Center)),
    Profile("我的", PromotionSymbol.Person, Destination.Profile(ProfilePage.Mine)),
}
