/*
 * Unit-tests OrderFilter's date rules: isDateRangeValid, and selectRange, which fills start and
 * end as yyyy-MM-dd strings from a supplied today calendar. day builds that calendar at 23:30 in a
 * chosen zone, late enough that reading it in another zone would shift the date.
 */
package com.seltarix.app.orders

import com.seltarix.app.ui.orders.OrderFilter
import com.seltarix.app.ui.orders.OrderRange
import java.util.GregorianCalendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderFilterRangeTest {
    /**
     * clear() drops the current time first, so only the given fields are set; month is 1-based
     * here and shifted to Calendar's 0-based month.
     */
    private fun day(year: Int, month: Int, date: Int, zone: String = "Asia/Shanghai") =
        GregorianCalendar(TimeZone.getTimeZone(zone)).apply { clear(); set(year, month - 1, date, 23, 30) }

    @Test
    fun `an empty end is unbounded and the start must not pass the end`() {
        assertTrue(OrderFilter(startDate = "2024-03-10").isDateRangeValid)
        assertTrue(OrderFilter(endDate = "2024-03-10").isDateRangeValid)
        assertTrue(OrderFilter(startDate = "2024-03-10", endDate = "2024-03-10").isDateRangeValid)
        assertFalse(OrderFilter(startDate = "2024-03-11", endDate = "2024-03-10").isDateRangeValid)
        // Across a year end: 2024-12-31 precedes 2025-01-01, so the range is valid.
        assertTrue(OrderFilter(startDate = "2024-12-31", endDate = "2025-01-01").isDateRangeValid)
    }

    @Test
    fun `presets count back from today across month and year ends`() {
        val today = day(2024, 3, 10)
        val week = OrderFilter(keyword = "耳机").selectRange(OrderRange.LAST_WEEK, today)
        // LAST_WEEK spans seven days counting today, 2024-03-04 to 2024-03-10, and the keyword is
        // kept.
        assertEquals(OrderFilter("耳机", null, OrderRange.LAST_WEEK, "2024-03-04", "2024-03-10"), week)
        assertEquals("2024-03-10" to "2024-03-10", OrderFilter().selectRange(OrderRange.TODAY, today).let { it.startDate to it.endDate })
        // LAST_MONTH from 2025-01-01 starts 2024-12-03: thirty days counting today, across the
        // year end.
        assertEquals("2024-12-03", OrderFilter().selectRange(OrderRange.LAST_MONTH, day(2025, 1, 1)).startDate)
        // today is left untouched by the computation
        assertEquals(10, today.get(GregorianCalendar.DATE))
    }

    @Test
    fun `dates follow today's own time zone and custom keeps the dates`() {
        // 23:30 on the 10th in Pago Pago (UTC-11) is already the 11th in UTC and in most JVM zones.
        assertEquals("2024-03-10", OrderFilter().selectRange(OrderRange.TODAY, day(2024, 3, 10, "Pacific/Pago_Pago")).endDate)
        // CUSTOM keeps the filter's own dates and ignores today.
        val custom = OrderFilter(startDate = "2024-01-02", endDate = "2024-01-05").selectRange(OrderRange.CUSTOM, day(2024, 3, 10))
        assertEquals(OrderFilter(range = OrderRange.CUSTOM, startDate = "2024-01-02", endDate = "2024-01-05"), custom)
        // recent() uses LAST_WEEK; plain string comparison orders the dates because they are
        // zero-padded yyyy-MM-dd.
        assertTrue(OrderFilter.recent().run { range == OrderRange.LAST_WEEK && isDateRangeValid && startDate < endDate })
    }
}
