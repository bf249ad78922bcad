/*
 * Load state: Loading, a Ready value, or a Failed message.
 */
package com.seltarix.app.ui.profile

sealed interface ProfileLoad<out T> {
    data object Loading : ProfileLoad<Nothing>
    data class Ready<T>(val value: T) : ProfileLoad<T>
    data class Failed(val message: String) : ProfileLoad<Nothing>
}
