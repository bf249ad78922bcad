/*
 * Defines four income periods with Chinese labels: today, yesterday, the last 7 days and the last
 * 30 days.
 */
package com.seltarix.app.ui.profile

enum class IncomePeriod(val label: String) {
    TODAY("今日"),
    YESTERDAY("昨日"),
    LAST_7_DAYS("近7天"),
    LAST_30_DAYS("近30天")
}
