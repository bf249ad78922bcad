package com.seltarix.app.ui.orders

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/** "label：amount" with the label at 12.sp and the amount at [size].sp; a narrow column wraps the amount. */
@Composable
internal fun PriceLine(label: String, amount: String, size: Int) {
    val amountStyle = SpanStyle(
        color = MaterialTheme.colorScheme.primary,
        fontSize = size.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        buildAnnotatedString {
            append("$label：")
            withStyle(amountStyle) { append(amount) }
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}
