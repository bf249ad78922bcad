package com.seltarix.app.ui.orders

/** Order date range presets; [daysBeforeToday] is null for a custom range. */
enum class OrderRange(val label: String, val daysBeforeToday: Int?) {
    /**
     * Day counts exclude today, so 6 means seven calendar days including today.
     */
    TODAY("今日", 0), LAST_WEEK("近7天", 6), LAST_MONTH("近30天", 29), CUSTOM("自定义", null)
}
