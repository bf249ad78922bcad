/*
 * Provides composable lambdas for a profile invite banner and two short text labels. The banner
 * lambda wraps the row lambda in a full-width BoxWithConstraints, so the row can read the measured
 * maxWidth. The row picks its art size by passing that width, 300.dp and the current font scale to
 * fitsSingleRow, then lays a headline beside a gift image.
 */
package com.seltarix.app.ui.profile

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.seltarix.app.R
import com.seltarix.app.ui.fitsSingleRow

object ProfileInviteComposables {
    /**
     * inviteHeaderRow is read only when the banner composes, so it may be declared after this
     * property.
     */
    internal val inviteHeaderBanner: @Composable ColumnScope.() -> Unit = {
        BoxWithConstraints(Modifier.fillMaxWidth(), content = inviteHeaderRow)
    }

    internal val inviteHeaderRow: @Composable BoxWithConstraintsScope.() -> Unit = {
        // Larger gift art when the banner fits on a single row
        val artSize = if (fitsSingleRow(maxWidth, 300.dp, LocalDensity.current.fontScale)) 98.dp else 64.dp
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all width the fixed-size image leaves; the embedded
            // newline splits the headline over two lines.
            Text(
                "\u9080\u8bf7\u597d\u53cb\n\u4e00\u8d77\u8d5a\u4f63\u91d1",
                modifier = Modifier.weight(1f).padding(end = 6.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium
            )
            // Square art, for example 98.dp by 98.dp when fitsSingleRow returns true.
            ProfileImage(R.drawable.gift, Modifier.size(artSize))
        }
    }

    /**
     * RowScope receiver: meant to be composed inside a row.
     */
    internal val copyCodeLabel: @Composable RowScope.() -> Unit = {
        Text("\u590d\u5236")
    }

    internal val inviteRulesLabel: @Composable RowScope.() -> Unit = {
        Text("\u9080\u8bf7\u89c4\u5219 \u203a")
    }
}
