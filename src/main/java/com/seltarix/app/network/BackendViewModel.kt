package com.seltarix.app.network

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.HttpUrl

/**
 * Holds the API client bound to one base address, its session and the feature switches.
 */
class BackendViewModel private constructor(baseUrl: HttpUrl?, val session: ApiSession) : ViewModel() {
    val api = HttpApiClient(baseUrl, session)
    private val inviteEnabledState = MutableStateFlow(false)
    val inviteEnabled: StateFlow<Boolean> = inviteEnabledState.asStateFlow()
    private var featuresJob: Job? = null
    private var featuresLoaded = false

    init {
        refreshFeatures()
    }

    fun refreshFeatures() {
        // Only the newest load may write the switch and featuresLoaded.
        featuresJob?.cancel()
        featuresJob = viewModelScope.launch {
            featuresLoaded = try {
                inviteEnabledState.value = api.request("/api/features").getBoolean("inviteEnabled")
                true
            } catch (error: Exception) {
                // A cancelled load, including one superseded by a newer refresh, rethrows before
                // the assignment, so featuresLoaded keeps its previous value.
                if (error is CancellationException) throw error
                // The last known value stays; the next return to the foreground retries.
                false
            }
        }
    }

    /** Reloads only when the last load failed and none is running. */
    fun retryFeaturesIfNeeded() {
        if (!featuresLoaded && featuresJob?.isActive != true) refreshFeatures()
    }

    companion object {
        /**
         * The session is kept in private preferences, so a sign-in survives process restarts.
         */
        fun create(baseUrl: HttpUrl?, context: Context) = BackendViewModel(
            baseUrl,
            ApiSession(context.getSharedPreferences("seltarix_session", Context.MODE_PRIVATE)),
        )
    }
}
