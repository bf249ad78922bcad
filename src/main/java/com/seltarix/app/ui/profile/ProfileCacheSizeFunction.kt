/*
 * Reads the cache size and turns a null size into an ApiException with code 0.
 */
package com.seltarix.app.ui.profile

import com.seltarix.app.network.ApiException

internal class ProfileCacheSizeFunction(private val cache: ProfileCache) {
    suspend operator fun invoke(): Long =
        cache.size() ?: throw ApiException(0, "CACHE_UNAVAILABLE", "无法读取缓存大小。")
}
