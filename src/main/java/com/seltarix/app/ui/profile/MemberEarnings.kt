/*
 * Holds four nullable earnings figures: three Long amounts and an Int order count.
 */
package com.seltarix.app.ui.profile

data class MemberEarnings(
    val totalIncomeFen: Long?,
    val availableFen: Long?,
    val todayIncomeFen: Long?,
    val monthOrders: Int?
)
