package com.seltarix.app.ui

import androidx.navigation3.runtime.defaultContentKey

/**
 * Uses the library's default key for each back stack entry, so saved content follows the key
 * itself.
 */
object DefaultContentKey1 : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
