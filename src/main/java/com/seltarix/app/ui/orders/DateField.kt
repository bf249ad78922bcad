/*
 * Names the two ends of a date range, each with its display label.
 */
package com.seltarix.app.ui.orders

internal enum class DateField(val label: String) { START("开始日期"), END("结束日期") }
