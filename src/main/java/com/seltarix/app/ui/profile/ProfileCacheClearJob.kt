/*
 * Clears the profile cache with at most one run at a time. It then reloads the shown cache size
 * whether or not clearing worked, and reports the result through feedback or the error state.
 */
package com.seltarix.app.ui.profile

import androidx.compose.runtime.MutableState

import com.seltarix.app.ui.SeltarixFeedback

internal class ProfileCacheClearJob(
    private val cache: ProfileCache,
    private val cacheSize: ProfileResource<Long>,
    private val feedback: SeltarixFeedback,
    private val clearingCache: MutableState<Boolean>,
    private val clearCacheError: MutableState<String?>,
    private val action: MutableState<SettingsAction?>,
) {
    suspend operator fun invoke() {
        // An overlapping call returns at once. The finally block resets the flag even if clear or
        // the size reload throws.
        if (clearingCache.value) return
        clearingCache.value = true
        try {
            clearCacheError.value = null
            val cleared = cache.clear()
            // The reload runs before the result check, so the shown size matches the cache after a
            // failed clear too.
            cacheSize.load(ProfileCacheSizeFunction(cache)::invoke)
            if (cleared) {
                action.value = null
                feedback.success("已清理缓存")
            } else {
                clearCacheError.value = "清理缓存失败，请重试。"
            }
        } finally {
            clearingCache.value = false
        }
    }
}
