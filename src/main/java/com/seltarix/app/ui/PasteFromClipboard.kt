package com.seltarix.app.ui

import androidx.compose.ui.platform.Clipboard

/**
 * Reads the system clipboard and passes the text of its first clip item to
 * [onInputChange]; reports an error when there is no non-blank text.
 */
internal suspend fun pasteFromClipboard(
    clipboard: Clipboard,
    feedback: SeltarixFeedback,
    onInputChange: (String) -> Unit,
) {
    // A missing clip entry, an empty clip, or a non-text first item all end as null here.
    val text = clipboard.getClipEntry()
        ?.clipData
        ?.takeIf { data -> data.itemCount > 0 }
        ?.getItemAt(0)
        ?.text
        ?.toString()

    // Whitespace-only text counts as nothing to paste, so the current input is left untouched and
    // only the error is shown.
    if (text.isNullOrBlank()) {
        feedback.error("剪贴板中没有可粘贴的文本")
    } else {
        onInputChange(text)
    }
}
