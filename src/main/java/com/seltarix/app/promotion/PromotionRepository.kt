/*
 * Resolves user input into a promotion result, possibly throwing API or JSON errors.
 */
package com.seltarix.app.promotion

import com.seltarix.app.network.ApiException
import org.json.JSONException

/**
 * 优惠解析入口：把用户输入解析为优惠结果。
 */
interface PromotionRepository {
    @Throws(ApiException::class, JSONException::class)
    suspend fun resolve(input: String): PromotionResolution
}
