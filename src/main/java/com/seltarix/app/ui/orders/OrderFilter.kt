package com.seltarix.app.ui.orders

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/** Snapshot of all user-adjustable order search conditions. */
data class OrderFilter(
    val keyword: String = "",
    val status: OrderStatus? = null,
    val range: OrderRange = OrderRange.CUSTOM,
    val startDate: String = "",
    val endDate: String = "",
) : Serializable {
    /** An empty endpoint is unbounded; otherwise the start date must not be after the end date. */
    val isDateRangeValid: Boolean get() = startDate.isEmpty() || endDate.isEmpty() || startDate <= endDate

    /** Selects a preset range, computing its start and end dates relative to [today] when the preset has them. */
    fun selectRange(preset: OrderRange, today: Calendar = GregorianCalendar()): OrderFilter {
        // A preset without a day count, such as CUSTOM, keeps the existing start and end dates.
        val daysBeforeToday = preset.daysBeforeToday
            ?: return copy(range = preset)
        // Cloned so shifting the start date leaves the caller's today untouched.
        val start = today.clone() as Calendar
        start.add(Calendar.DATE, -daysBeforeToday)
        // Zero-padded yyyy-MM-dd makes string comparison in isDateRangeValid match date order; the
        // formatter uses today's time zone so both dates fall on the same calendar.
        val formatter = SimpleDateFormat(CALENDAR_DATE_PATTERN, Locale.ROOT).apply {
            timeZone = today.timeZone
        }
        // With the default LAST_WEEK preset (6 days), a today of 2024-03-10 gives 2024-03-04 to
        // 2024-03-10, seven days inclusive.
        return copy(range = preset, startDate = formatter.format(start.time), endDate = formatter.format(today.time))
    }

    /** Returns a fresh filter containing only the keyword. */
    fun applyKeywordSearch(query: String): OrderFilter = OrderFilter(keyword = query)

    companion object {
        /** Filter preset to the last seven days. */
        fun recent(): OrderFilter = OrderFilter().selectRange(OrderRange.LAST_WEEK)
    }
}

private const val CALENDAR_DATE_PATTERN: String = "yyyy-MM-dd"
