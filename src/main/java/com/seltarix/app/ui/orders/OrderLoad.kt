package com.seltarix.app.ui.orders

/** Load state of an order page: in progress, loaded value or error message. */
sealed interface OrderLoad<out T> {
    /**
     * Loading and Failed use Nothing so they fit any OrderLoad type.
     */
    data object Loading : OrderLoad<Nothing>
    data class Ready<T>(val value: T) : OrderLoad<T>
    data class Failed(val message: String) : OrderLoad<Nothing>
}
