/*
 * Lookup states: idle, loading, a resolved promotion, or a failure carrying an optional message.
 */
package com.seltarix.app.promotion

sealed interface PromotionPhase {
    data object Idle : PromotionPhase
    data object Loading : PromotionPhase
    data class Resolved(val promotion: Promotion) : PromotionPhase
    data class Failed(val reason: PromotionFailure, val message: String? = null) : PromotionPhase
}
