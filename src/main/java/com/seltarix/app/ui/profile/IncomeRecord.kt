/*
 * Holds one income entry: a title, an image, a Long amount and a time label.
 */
package com.seltarix.app.ui.profile

data class IncomeRecord(
    val title: String,
    val image: String,
    val amountFen: Long,
    val timeLabel: String
)
