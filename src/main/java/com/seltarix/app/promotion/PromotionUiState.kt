package com.seltarix.app.promotion

/** 输入框内容与当前解析阶段。 */
data class PromotionUiState(
    val input: String = "",
    val phase: PromotionPhase = PromotionPhase.Idle,
)
