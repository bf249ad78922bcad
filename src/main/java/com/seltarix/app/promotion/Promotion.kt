package com.seltarix.app.promotion

/** 一次解析返回的佣金详情。 */
data class Promotion(
    val title: String,
    val subtitle: String,
    val listedPriceFen: Long,
    val salePriceFen: Long,
    val originalPriceFen: Long?,
    val couponFen: Long?,
    val commissionFen: Long,
    val commissionRateLabel: String,
    val salesLabel: String?,
    val copyText: String,
    val image: String? = null,
    val highCommission: Boolean = false,
    val hot: Boolean = false,
)
