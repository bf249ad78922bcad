package com.seltarix.app.ui.profile

/**
 * Wraps the cache size lookup so it can be passed as a suspend loader.
 */
internal class ProfileCacheSizeFunction(private val cache: ProfileCache) {
    suspend operator fun invoke(): Long = cache.size()
}
