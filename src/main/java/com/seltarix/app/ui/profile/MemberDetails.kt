/*
 * Bundles a member's ids, masked phone, avatar, gender and earnings figures.
 */
package com.seltarix.app.ui.profile

import com.seltarix.app.UserGender

data class MemberDetails(
    val userId: String, val maskedPhone: String, val nickname: String, val avatar: String,
    val gender: UserGender, val earnings: MemberEarnings
)
