package com.seltarix.app.ui

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Formats an amount in fen as yuan, `¥1,234.50` style, using an exact
 * two-place [BigDecimal] instead of floating point.
 */
fun Long.formatYuan(): String {
    // Locale.ROOT pins the grouping and decimal symbols to comma and dot whatever the device
    // locale.
    val format = DecimalFormat(
        "¥#,##0.00",
        DecimalFormatSymbols.getInstance(Locale.ROOT),
    )
    // valueOf(this, 2) treats the Long as fen with scale 2, so 123450 becomes 1234.50 and prints
    // as ¥1,234.50.
    return format.format(BigDecimal.valueOf(this, 2))
}
