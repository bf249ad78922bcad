/*
 * Final lookup outcome: a promotion, or a failure reason without message text.
 */
package com.seltarix.app.promotion

/** 优惠解析的终态。 */
sealed interface PromotionResolution {
    data class Success(val promotion: Promotion) : PromotionResolution

    data class Failure(val reason: PromotionFailure) : PromotionResolution
}
