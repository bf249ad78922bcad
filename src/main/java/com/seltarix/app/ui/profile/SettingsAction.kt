/*
 * Lists two settings actions: clearing the cache and logging out.
 */
package com.seltarix.app.ui.profile

internal enum class SettingsAction { ClearCache, Logout }
