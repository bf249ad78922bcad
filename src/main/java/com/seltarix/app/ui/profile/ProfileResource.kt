package com.seltarix.app.ui.profile

import androidx.compose.runtime.mutableStateOf
import com.seltarix.app.network.apiErrorMessage
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Holds the load state of one profile resource; results of superseded loads are dropped. */
internal class ProfileResource<T>(
    private val keepValueDuringLoad: Boolean = false,
    private val loadOnceUntilRefresh: Boolean = false,
) {
    private var generation = 0
    private val resultState = mutableStateOf<ProfileLoad<T>>(ProfileLoad.Loading)

    val result: ProfileLoad<T>
        get() = resultState.value

    /** The loaded value, or null while loading or after a failure. */
    val value: T?
        get() = (result as? ProfileLoad.Ready<T>)?.value

    suspend fun load(fetch: suspend () -> T) {
        // With loadOnceUntilRefresh, a loaded value is kept until invalidate or replace.
        if (loadOnceUntilRefresh && result is ProfileLoad.Ready) return
        generation += 1
        val requestGeneration = generation
        // With keepValueDuringLoad, an existing value stays visible during a refresh rather than
        // flashing Loading.
        if (!keepValueDuringLoad || value == null) {
            resultState.value = ProfileLoad.Loading
        }
        val loaded = try {
            ProfileLoad.Ready(fetch())
        } catch (error: Exception) {
            ProfileLoad.Failed(apiErrorMessage(error))
        }
        // A cancelled caller throws here instead of publishing a result.
        currentCoroutineContext().ensureActive()
        // Only the newest request publishes; a load overtaken by another load, replace or
        // invalidate is dropped.
        if (requestGeneration == generation) resultState.value = loaded
    }

    /** Publishes a value directly, superseding any pending load. */
    fun replace(value: T) {
        // Bumping the generation makes an in-flight load discard its now stale result.
        generation += 1
        resultState.value = ProfileLoad.Ready(value)
    }

    /** Resets to loading and discards the result of any pending load. */
    fun invalidate() {
        generation += 1
        resultState.value = ProfileLoad.Loading
    }
}
