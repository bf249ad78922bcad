/*
 * Renders one row with a cell for each UserGender entry, in declaration order, and highlights the
 * entry equal to value. Taps are reported only through onSelect, and no selection state is kept
 * here, so the caller must pass the chosen gender back as value before the highlight moves.
 */
package com.seltarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seltarix.app.UserGender

/**
 * A single-row gender picker with equal-weight cells, one per [UserGender].
 * Each cell is a minimum 48dp `selectable` target with `Role.RadioButton`
 * inside a selectable group; [UserGender.Unknown] is shown as "暂不设置".
 */
@Composable
fun GenderChoices(
    value: UserGender,
    enabled: Boolean,
    onSelect: (UserGender) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // One shape is shared by clip and border, so the fill and the outline have the same 10dp
    // corners.
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Because the loop walks entries, a new UserGender value gets its own cell without other
        // changes, and weight(1f) gives every cell an equal share of the width.
        for (gender in UserGender.entries) {
            // Since value is always one of the entries, exactly one cell is selected at a time.
            val selected = gender == value
            // Remembering the lambda keyed on onSelect and gender keeps the same onClick across
            // recompositions; a new onSelect from the caller produces a new lambda.
            val onClick = remember(onSelect, gender) { { onSelect(gender) } }
            // Modifier order matters: clip comes before background and selectable, so the fill and
            // the press indication stay inside the rounded corners, and padding comes last, so it
            // insets only the text and not the tap area; with enabled false, taps are ignored but
            // the colors still show the selection.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(shape)
                    .background(if (selected) colors.primaryContainer else colors.surfaceVariant)
                    .border(
                        width = 1.dp,
                        color = if (selected) colors.primary else colors.outlineVariant,
                        shape = shape,
                    )
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = onClick,
                    )
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                val label = if (gender == UserGender.Unknown) "暂不设置" else gender.label
                // Selected text is both bold and primary-colored, so the choice shows by weight as
                // well as by color.
                Text(
                    text = label,
                    color = if (selected) colors.primary else colors.onSurface,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
