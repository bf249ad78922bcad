/*
 * Builds the order filter screen, which edits a local draft copy of an OrderFilter and hands it to
 * onConfirm only after the confirm button finds its date range valid. The keyword field, the range
 * and status chips and the two date buttons each replace the draft through copy or selectRange. A
 * date button stores which DateField is being edited in datePickerField, and that opens
 * OrderDatePicker. The picker's result is converted between the draft's year-month-day strings and
 * the picker's UTC-midnight milliseconds by toUtcMillis and toOrderDate. OrderFooter lays out the
 * bottom button row above the system bars.
 */
package com.seltarix.app.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.seltarix.app.ui.FeedbackInlineError
import com.seltarix.app.ui.fitsSingleRow
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

@Composable
fun OrderFilterScreen(
    initialFilter: OrderFilter,
    onBack: () -> Unit,
    onConfirm: (OrderFilter) -> Unit,
) {
    // Keyed on initialFilter, so passing a different initialFilter discards the edited draft and
    // starts over; otherwise the draft survives recomposition and saved-state restore.
    var draft by rememberSaveable(initialFilter) { mutableStateOf(initialFilter) }
    // Null means no date dialog is shown; START or END names which draft date the open dialog
    // edits.
    var datePickerField by rememberSaveable { mutableStateOf<DateField?>(null) }
    // Only the confirm button sets this. Reset, the range chips and a date pick clear it, while
    // keyword and status edits leave it as is.
    var showRangeError by rememberSaveable { mutableStateOf(false) }

    OrderPageLayout(
        title = "订单筛选",
        onBack = onBack,
        bottomBar = {
            OrderFooter {
                // Reset replaces the whole draft, keyword and status included, with
                // OrderFilter.recent() but does not call onConfirm, so the caller sees nothing
                // until confirm.
                OutlinedButton(
                    onClick = {
                        draft = OrderFilter.recent()
                        showRangeError = false
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                ) { Text("重置") }
                // Validation runs here rather than on each edit. An invalid range shows the inline
                // error and withholds onConfirm; a valid one clears the error and passes the draft
                // out.
                Button(
                    onClick = {
                        showRangeError = !draft.isDateRangeValid
                        if (!showRangeError) onConfirm(draft)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                ) { Text("确定") }
            }
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            OrderSurface {
                // Each keystroke copies the draft with the new keyword; the text is stored exactly
                // as typed, with no trimming.
                OutlinedTextField(
                    value = draft.keyword,
                    onValueChange = { draft = draft.copy(keyword = it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("搜索订单") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
            }
            OrderSurface {
                Text("下单时间", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Range chips go through draft.selectRange rather than copy, so whatever that
                    // method derives for the dates is applied in one step. The error is cleared
                    // because the dates may have changed.
                    OrderRange.entries.forEach { range ->
                        OrderFilterChip(
                            label = range.label,
                            selected = draft.range == range,
                            onClick = {
                                draft = draft.selectRange(range)
                                showRangeError = false
                            },
                        )
                    }
                }
                // The date buttons only report which field was tapped; the dialog at the end of
                // this function reads and writes the dates.
                OrderDateRange(
                    start = draft.startDate,
                    end = draft.endDate,
                    onSelect = { datePickerField = it },
                )
                // Passing null hides the message.
                FeedbackInlineError(if (showRangeError) "开始日期不能晚于结束日期" else null)
            }
            OrderSurface {
                Text("订单状态", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // The first chip stands for no status filter: it is selected while status is
                    // null and sets status back to null when tapped.
                    OrderFilterChip("全部", draft.status == null) {
                        draft = draft.copy(status = null)
                    }
                    // Tapping an already selected status keeps it selected; only the first chip
                    // clears the status filter.
                    OrderStatus.entries.forEach { status ->
                        OrderFilterChip(
                            status.label,
                            draft.status == status,
                        ) { draft = draft.copy(status = status) }
                    }
                }
            }
        }
    }

    // The dialog is composed outside OrderPageLayout and only while datePickerField is non-null.
    // Both dismissing and picking set it back to null, which closes the dialog.
    datePickerField?.let { field ->
        val currentDate = when (field) {
            // The current date may be empty, in which case the picker opens with no selection.
            DateField.START -> draft.startDate
            DateField.END -> draft.endDate
        }
        OrderDatePicker(
            title = field.label,
            initialDate = currentDate,
            onDismiss = { datePickerField = null },
            onSelect = { selectedDate ->
                draft = when (field) {
                    // Picking either date sets the range to CUSTOM, so the chip selection moves to
                    // that entry once a date is chosen by hand.
                    DateField.START -> draft.copy(
                        range = OrderRange.CUSTOM,
                        startDate = selectedDate,
                    )
                    DateField.END -> draft.copy(
                        range = OrderRange.CUSTOM,
                        endDate = selectedDate,
                    )
                }
                showRangeError = false
                datePickerField = null
            },
        )
    }
}

@Composable
private fun OrderDateRange(
    start: String,
    end: String,
    onSelect: (DateField) -> Unit,
) {
    // BoxWithConstraints exposes maxWidth, the width this block actually receives, so the layout
    // choice follows the parent rather than the whole screen.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // fitsSingleRow gets that width, a 250dp minimum and the font scale, so larger text can
        // push the pair into the stacked layout.
        val singleRow = fitsSingleRow(
            availableWidth = maxWidth,
            minimumWidth = 250.dp,
            fontScale = LocalDensity.current.fontScale,
        )
        if (singleRow) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An equal weight of 1f splits the width left over after the separator text
                // between the two buttons.
                OrderDateButton(DateField.START, start, Modifier.weight(1f), onSelect)
                Text("至", color = MaterialTheme.colorScheme.onSurfaceVariant)
                OrderDateButton(DateField.END, end, Modifier.weight(1f), onSelect)
            }
        } else {
            // In the stacked fallback, each button takes the full width.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OrderDateButton(DateField.START, start, Modifier.fillMaxWidth(), onSelect)
                OrderDateButton(DateField.END, end, Modifier.fillMaxWidth(), onSelect)
            }
        }
    }
}

@Composable
private fun OrderDateButton(
    field: DateField,
    value: String,
    modifier: Modifier,
    onSelect: (DateField) -> Unit,
) {
    OutlinedButton(
        onClick = { onSelect(field) },
        modifier = modifier.heightIn(min = 48.dp),
        shape = MaterialTheme.shapes.medium,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
    ) {
        // An empty date shows the field's label instead, acting as a placeholder.
        Text(if (value.isEmpty()) field.label else value)
    }
}

@Composable
private fun OrderFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Unselected chips sit on surfaceVariant; selected ones switch to primary with onPrimary text.
    val colors = FilterChipDefaults.filterChipColors(
        containerColor = MaterialTheme.colorScheme.surfaceVariant,
        selectedContainerColor = MaterialTheme.colorScheme.primary,
        selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
    )
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontWeight = FontWeight.Medium) },
        shape = MaterialTheme.shapes.medium,
        colors = colors,
    )
}

@Composable
private fun OrderDatePicker(
    title: String,
    initialDate: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Uses the screen size from the configuration rather than parent constraints, since the dialog
    // is not sized by this screen's layout.
    val configuration = LocalConfiguration.current
    // Short or narrow screens use the text input mode instead of the calendar grid.
    val compactPicker = configuration.screenHeightDp < 500 || !fitsSingleRow(
        availableWidth = configuration.screenWidthDp.dp,
        minimumWidth = 360.dp,
        fontScale = LocalDensity.current.fontScale,
    )
    // An empty initialDate becomes null, so nothing is preselected. Otherwise the stored string is
    // turned into UTC-midnight millis.
    val pickerState = rememberDatePickerState(
        initialSelectedDateMillis = initialDate.takeIf { it.isNotEmpty() }?.toUtcMillis(),
        initialDisplayMode = if (compactPicker) DisplayMode.Input else DisplayMode.Picker,
    )
    // rememberDatePickerState applies initialDisplayMode only when the state is first created.
    // This effect forces Input if the screen becomes compact while the dialog is open; it never
    // switches back to Picker.
    LaunchedEffect(compactPicker) {
        if (compactPicker) pickerState.displayMode = DisplayMode.Input
    }
    // Confirm stays disabled until a date is selected. It only calls onSelect and relies on that
    // callback to close the dialog, while cancel goes through onDismiss.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    pickerState.selectedDateMillis?.let { onSelect(it.toOrderDate()) }
                },
                enabled = pickerState.selectedDateMillis != null,
            ) { Text("确定") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    ) {
        // The mode toggle is hidden on compact screens, so the user cannot switch to the calendar
        // grid there.
        DatePicker(
            state = pickerState,
            title = { Text(title, modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp)) },
            showModeToggle = !compactPicker,
        )
    }
}

/**
 * Expects three dash-separated integers in year-month-day order. Input with fewer parts or with
 * non-digits throws from toInt or from the index access.
 */
private fun String.toUtcMillis(): Long {
    val parts = split("-").map(String::toInt)
    val year = parts[0]
    // Calendar months are zero-based, so a month part of 3 is stored below as index 2.
    val month = parts[1]
    val day = parts[2]
    return GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
        // The constructor fills in the current time of day; clear() wipes it so the result is
        // exactly midnight UTC, the form DatePicker uses for its selected millis.
        clear()
        set(year, month - 1, day)
    }.timeInMillis
}

private fun Long.toOrderDate(): String {
    // The picker's millis are read in UTC. In a local time zone west of UTC, the same instant
    // would fall on the previous day.
    val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { timeInMillis = this@toOrderDate }
    // Locale.ROOT keeps ASCII digits, and the zero padding turns month index 0 into 01 and day 5
    // into 05, which is the shape toUtcMillis parses back.
    return "%04d-%02d-%02d".format(
        Locale.ROOT,
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH),
    )
}

/**
 * content runs in a RowScope, so callers can give their buttons weights, as the filter screen does
 * with its two equal-width buttons.
 */
@Composable
fun OrderFooter(
    containerColor: Color = MaterialTheme.colorScheme.surface,
    verticalPadding: Dp = 10.dp,
    showDivider: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Surface(color = containerColor) {
        Column {
            // The divider is optional, for callers whose footer colour already sets it apart from
            // the content.
            if (showDivider) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
            // Safe-drawing insets are applied only on the horizontal and bottom sides, keeping the
            // buttons clear of the navigation bar and cutouts; the fixed padding is added inside
            // them.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
                    )
                    .padding(horizontal = 12.dp, vertical = verticalPadding),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                content()
            }
        }
    }
}
