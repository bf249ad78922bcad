/*
 * Holds app-wide feedback state and renders it as Compose UI: a timed toast, a modal error dialog,
 * inline error rows and a set of dialog variants. Callers change state only through
 * SeltarixFeedback methods, often reached through LocalSeltarixFeedback. FeedbackHost reads toast
 * and dialogError, times the toast out and shows the error dialog. Every public dialog function
 * wraps a card in the private FeedbackDialog window and builds that card with FeedbackDialogCard,
 * which lays out an optional icon, a title, scrollable content and one or two FeedbackButtons. A
 * busy flag passed to a dialog function blocks dismissal and disables the buttons.
 */
package com.seltarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Both fields are Compose snapshot state, so composables that read them, such as FeedbackHost,
 * recompose when a method below changes them. The private setters route every change through these
 * methods.
 */
internal class SeltarixFeedback {
    /**
     * The toast now on screen, or null. A new toast replaces the current one at once; toasts are
     * not queued.
     */
    var toast by mutableStateOf<Toast?>(null)
        private set
    /**
     * Message for the modal error dialog, or null when none is open. It stays set until
     * dismissError or clear runs.
     */
    var dialogError by mutableStateOf<String?>(null)
        private set

    fun success(message: String) {
        toast = Toast(message, isError = false)
    }

    fun error(message: String) {
        toast = Toast(message, isError = true)
    }

    /**
     * Drops any pending toast before opening the dialog, so only the dialog is visible until
     * another toast is posted.
     */
    fun showError(message: String) {
        toast = null
        dialogError = message
    }

    fun dismissError() {
        dialogError = null
    }

    fun clear() {
        toast = null
        dialogError = null
    }

    /**
     * FeedbackHost calls this when a toast's timer ends. The identity check makes it a no-op if
     * another toast has replaced shown in the meantime, so the newer toast keeps its full display
     * time.
     */
    fun dismissToast(shown: Toast) {
        if (toast === shown) toast = null
    }

    /**
     * This is a plain class, not a data class, so two toasts with the same text are still distinct
     * instances. Posting the same message again gives FeedbackHost a new LaunchedEffect key and
     * restarts the timer.
     */
    internal class Toast(val message: String, val isError: Boolean)
}

/**
 * There is no usable default: reading this where no provider is set throws IllegalStateException
 * with the given message, through Kotlin's error().
 */
internal val LocalSeltarixFeedback = staticCompositionLocalOf<SeltarixFeedback> {
    error("页面缺少全局消息组件")
}

/**
 * Renders whatever the holder contains now. It changes state only by timing out the toast and by
 * passing dismissError to the dialog.
 */
@Composable
internal fun FeedbackHost(
    feedback: SeltarixFeedback,
    modifier: Modifier = Modifier,
) {
    feedback.toast?.let { item ->
        LaunchedEffect(item) {
            // The effect is keyed by the Toast instance, so a replacing toast cancels this wait
            // and starts its own. Error toasts wait errorToastMillis, all others
            // successToastMillis.
            delay(if (item.isError) FeedbackStyle.errorToastMillis else FeedbackStyle.successToastMillis)
            feedback.dismissToast(item)
        }
        // The caller's modifier places the toast, and the toast then gets the same safeMargin and
        // dialogWidth cap that FeedbackDialog uses.
        FeedbackToast(
            message = item.message,
            isError = item.isError,
            modifier = modifier
                .padding(horizontal = FeedbackStyle.safeMargin)
                .widthIn(max = FeedbackStyle.dialogWidth),
        )
    }
    // The dialog is shown independently of the toast, so a toast posted while the dialog is open
    // appears alongside it.
    feedback.dialogError?.let { message ->
        FeedbackErrorDialog(
            message = message,
            onDismiss = feedback::dismissError,
        )
    }
}

/**
 * Stateless toast row: a rounded toastBackground, a check or error glyph, and white text. The
 * polite live region makes accessibility services announce the message without interrupting
 * current speech.
 */
@Composable
fun FeedbackToast(
    message: String,
    isError: Boolean,
    modifier: Modifier = Modifier,
) {
    val symbol = if (isError) PromotionSymbol.ErrorCircle else PromotionSymbol.CheckCircle
    Row(
        modifier = modifier
            .background(FeedbackStyle.toastBackground, RoundedCornerShape(FeedbackStyle.buttonRadius))
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PromotionGlyph(
            symbol = symbol,
            tint = if (isError) Color(0xFFFDA4AF) else Color(0xFF86EFAC),
            modifier = Modifier.size(20.dp),
        )
        Text(
            text = message,
            fontSize = FeedbackStyle.bodySize,
            lineHeight = 21.sp,
            color = Color.White,
        )
    }
}

@Composable
fun FeedbackInlineError(
    message: String?,
    modifier: Modifier = Modifier,
) {
    // Renders nothing for a null, empty or whitespace-only message, so callers can pass an
    // optional error directly.
    if (message.isNullOrBlank()) return
    Row(
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The row aligns to the top so wrapped messages start beside the icon; the 1.dp top
        // padding lines the 15.dp glyph up with the first text line.
        PromotionGlyph(
            symbol = PromotionSymbol.ErrorCircle,
            tint = FeedbackStyle.error,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(15.dp),
        )
        Text(
            text = message,
            fontSize = FeedbackStyle.inlineSize,
            lineHeight = 18.sp,
            color = FeedbackStyle.error,
        )
    }
}

/**
 * Error dialog with one acknowledge button. Both that button and a dismiss request call onDismiss.
 */
@Composable
fun FeedbackErrorDialog(
    message: String,
    onDismiss: () -> Unit,
    title: String = "操作失败",
) {
    FeedbackDialog(onDismiss = onDismiss) {
        FeedbackErrorCard(message, onDismiss, title)
    }
}

@Composable
fun FeedbackErrorCard(
    message: String,
    onDismiss: () -> Unit,
    title: String = "操作失败",
) {
    FeedbackDialogCard(
        title = title,
        confirmText = "我知道了",
        symbol = PromotionSymbol.ErrorCircle,
        onConfirm = onDismiss,
    ) {
        FeedbackBody(message, centered = true)
    }
}

/**
 * Two-button confirmation dialog. While busy is true, outside taps and back presses are ignored,
 * both buttons are disabled and the confirm label shows a progress text. A non-blank error appears
 * under the message.
 */
@Composable
fun FeedbackConfirmDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    busy: Boolean = false,
    error: String? = null,
    confirmText: String = "确定",
    cancelText: String = "取消",
) {
    FeedbackDialog(onDismiss = onDismiss, busy = busy) {
        FeedbackConfirmCard(title, message, onDismiss, onConfirm, busy, error, confirmText, cancelText)
    }
}

/**
 * The card body of FeedbackConfirmDialog, usable inside another window. It disables its buttons
 * while busy but cannot block dismissal by itself.
 */
@Composable
fun FeedbackConfirmCard(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    busy: Boolean = false,
    error: String? = null,
    confirmText: String = "确定",
    cancelText: String = "取消",
) {
    FeedbackDialogCard(
        title = title,
        symbol = PromotionSymbol.Info,
        confirmText = confirmText,
        cancelText = cancelText,
        busy = busy,
        onConfirm = onConfirm,
        onCancel = onDismiss,
    ) {
        FeedbackBody(message)
        FeedbackInlineError(error, Modifier.padding(top = 10.dp))
    }
}

/**
 * Overload that wraps a plain message in FeedbackBody and delegates to the content overload below.
 */
@Composable
fun FeedbackContentDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
) {
    FeedbackContentDialog(title, onDismiss) {
        FeedbackBody(message)
    }
}

/**
 * Informational dialog with a single close button. It takes no busy flag, so a dismiss request
 * always reaches onDismiss.
 */
@Composable
fun FeedbackContentDialog(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    FeedbackDialog(onDismiss = onDismiss) {
        FeedbackDialogCard(
            title = title,
            confirmText = "关闭",
            onConfirm = onDismiss,
            content = content,
        )
    }
}

/**
 * Dialog for caller-supplied form fields. Confirm is enabled only when busy is false and
 * confirmEnabled is true: for example, busy=false with confirmEnabled=false leaves confirm
 * disabled while cancel still works.
 */
@Composable
fun FeedbackFormDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    busy: Boolean = false,
    confirmEnabled: Boolean = true,
    confirmText: String = "保存",
    content: @Composable () -> Unit,
) {
    FeedbackDialog(onDismiss = onDismiss, busy = busy) {
        FeedbackDialogCard(
            title = title,
            confirmText = confirmText,
            onConfirm = onConfirm,
            onCancel = onDismiss,
            busy = busy,
            confirmEnabled = confirmEnabled,
            content = content,
        )
    }
}

/**
 * Shared window for every dialog above.
 */
@Composable
private fun FeedbackDialog(
    onDismiss: () -> Unit,
    busy: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The platform default width is turned off, so the Box decides the width: safeMargin on each
    // side, capped at dialogWidth.
    Dialog(
        // Dismiss requests are ignored while an action is running.
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .padding(FeedbackStyle.safeMargin)
                .widthIn(max = FeedbackStyle.dialogWidth),
            contentAlignment = Alignment.Center,
        ) { content() }
    }
}

/**
 * Lays out every dialog card: an optional round icon, a centered title, the caller's content, then
 * a button row. A null onCancel gives one confirm button spanning the row. With onCancel set, both
 * buttons take weight 1f and split the row width that remains after buttonGap.
 */
@Composable
private fun FeedbackDialogCard(
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    symbol: PromotionSymbol? = null,
    onCancel: (() -> Unit)? = null,
    busy: Boolean = false,
    confirmEnabled: Boolean = true,
    cancelText: String = "取消",
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier
            .widthIn(max = FeedbackStyle.dialogWidth)
            .fillMaxWidth(),
        shape = RoundedCornerShape(FeedbackStyle.dialogRadius),
        color = Color.White,
    ) {
        Column(modifier = Modifier.padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 20.dp)) {
            // weight(1f, fill = false) lets this column shrink only when the card runs out of
            // height, and it then scrolls, so long content cannot push the button row out of the
            // dialog.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The circle behind the icon always uses errorBackground, whatever symbol is
                // passed. The glyph is tinted error for ErrorCircle and brand for any other
                // symbol.
                symbol?.let {
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(bottom = 12.dp)
                            .size(44.dp)
                            .background(FeedbackStyle.errorBackground, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        PromotionGlyph(
                            symbol = it,
                            tint = if (it == PromotionSymbol.ErrorCircle) FeedbackStyle.error else FeedbackStyle.brand,
                            modifier = Modifier.size(25.dp),
                        )
                    }
                }
                Text(
                    text = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    fontSize = FeedbackStyle.titleSize,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
                content()
            }
            Row(
                modifier = Modifier.padding(top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(FeedbackStyle.buttonGap),
                verticalAlignment = Alignment.Top,
            ) {
                if (onCancel != null) {
                    FeedbackButton(cancelText, onCancel, Modifier.weight(1f), enabled = !busy, primary = false)
                }
                // busy replaces the label and disables confirm. The cancel button above is
                // disabled by busy alone, not by confirmEnabled.
                FeedbackButton(
                    text = if (busy) "处理中…" else confirmText,
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    enabled = !busy && confirmEnabled,
                    primary = true,
                )
            }
        }
    }
}

/**
 * Body text shared by the dialogs; only the error card centers it.
 */
@Composable
private fun FeedbackBody(
    message: String,
    centered: Boolean = false,
) {
    Text(
        text = message,
        modifier = Modifier.fillMaxWidth(),
        fontSize = FeedbackStyle.bodySize,
        lineHeight = FeedbackStyle.bodyLineHeight,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
    )
}

/**
 * Primary buttons use the brand color with white text, and secondary ones use a fixed neutral
 * fill. heightIn sets buttonHeight as a minimum, so a wrapped label can make the button taller.
 */
@Composable
private fun FeedbackButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    primary: Boolean,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = FeedbackStyle.buttonHeight),
        enabled = enabled,
        shape = RoundedCornerShape(FeedbackStyle.buttonRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) FeedbackStyle.brand else Color(0xFFF3F4F6),
            contentColor = if (primary) Color.White else MaterialTheme.colorScheme.onSurface,
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
    ) {
        Text(
            text = text,
            fontSize = FeedbackStyle.bodySize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
