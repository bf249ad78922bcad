/*
 * Persists a user-chosen API base address in SharedPreferences and falls back to a parsed default.
 */
package com.seltarix.app.network

import android.content.SharedPreferences
import androidx.core.content.edit
import okhttp3.HttpUrl

internal class ApiAddressSettings(
    private val preferences: SharedPreferences,
    val allowHttp: Boolean,
    defaultAddress: String,
) {
    val defaultUrl = parseApiAddress(defaultAddress, allowHttp)

    /**
     * A stored value that no longer parses, such as http when HTTP is disallowed, yields
     * defaultUrl.
     */
    val url: HttpUrl?
        get() = preferences.getString(AddressKey, null)
            ?.let { parseApiAddress(it, allowHttp) }
            ?: defaultUrl

    fun save(url: HttpUrl?) {
        preferences.edit {
            // Saving null or the default clears the key, so the current default always applies.
            if (url == null || url == defaultUrl) remove(AddressKey) else putString(AddressKey, url.toString())
        }
    }

    private companion object {
        const val AddressKey = "api_base_url"
    }
}
