/*
 * Posts the input to the promotion resolve endpoint with authentication and maps the returned
 * promotion object into a Promotion. Only three families of API error codes become a
 * PromotionResolution.Failure. Any other ApiException is rethrown to the caller, and JSON parsing
 * errors are not caught here.
 */
package com.seltarix.app.promotion

import com.seltarix.app.network.ApiClient
import com.seltarix.app.network.ApiException
import org.json.JSONObject

class RemotePromotionRepository(private val api: ApiClient) : PromotionRepository {
    override suspend fun resolve(input: String): PromotionResolution {
        return try {
            val body = JSONObject().put("input", input)
            val json = api.request("/api/promotions/resolve", "POST", body = body, authenticated = true)
            // Required fields use throwing getters, while isNull covers both an absent key and an
            // explicit JSON null, turning either into a Kotlin null. optBoolean yields false when
            // a flag is missing.
            val item = json.getJSONObject("promotion")
            PromotionResolution.Success(
                Promotion(
                    title = item.getString("title"),
                    subtitle = item.getString("subtitle"),
                    listedPriceFen = item.getLong("listedPriceFen"),
                    salePriceFen = item.getLong("salePriceFen"),
                    originalPriceFen = if (item.isNull("originalPriceFen")) null else item.getLong("originalPriceFen"),
                    couponFen = if (item.isNull("couponFen")) null else item.getLong("couponFen"),
                    commissionFen = item.getLong("commissionFen"),
                    commissionRateLabel = item.getString("commissionRateLabel"),
                    salesLabel = if (item.isNull("salesLabel")) null else item.getString("salesLabel"),
                    copyText = item.getString("copyText"),
                    image = if (item.isNull("image")) null else item.getString("image"),
                    highCommission = item.optBoolean("highCommission"),
                    hot = item.optBoolean("hot"),
                ),
            )
        } catch (error: ApiException) {
            // Both NOT_AVAILABLE and PROMOTION_UNAVAILABLE collapse into one failure. An unknown
            // code, for example a server error, escapes as the original exception, which the view
            // model turns into REQUEST_FAILED.
            val failure = when (error.code) {
                "EMPTY" -> PromotionFailure.EMPTY
                "INVALID" -> PromotionFailure.INVALID
                "NOT_AVAILABLE", "PROMOTION_UNAVAILABLE" -> PromotionFailure.NOT_AVAILABLE
                else -> throw error
            }
            PromotionResolution.Failure(failure)
        }
    }
}
