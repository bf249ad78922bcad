package com.seltarix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SeltarixFeedback {
    var toast by mutableStateOf<Toast?>(null)
        private set
    var dialogError by mutableStateOf<String?>(null)
        private set

    fun success(message: String) {
        toast = Toast(message, isError = false)
    }

    fun error(message: String) {
        toast = Toast(message, isError = true)
    }

    fun showError(message: String) {
        // Dropping the toast leaves the dialog as the only error shown.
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
     * Identity check: a late dismissal of an older toast must not clear a newer one, even with the
     * same text, since Toast has no value equality.
     */
    fun dismissToast(shown: Toast) {
        if (toast === shown) toast = null
    }

    internal class Toast(val message: String, val isError: Boolean)
}
