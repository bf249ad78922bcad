/*
 * Holds the promotion input text and its resolution phase in one state flow, and runs at most one
 * repository lookup at a time in the view model scope. Editing the input or calling resetPhase
 * cancels any running lookup and returns the phase to Idle, so a late answer cannot land on
 * changed input. resolve moves the phase to Loading, then to Resolved or Failed.
 */
package com.seltarix.app.promotion

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seltarix.app.network.apiErrorMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PromotionViewModel(private val repository: PromotionRepository) : ViewModel() {
    private val mutableUiState = MutableStateFlow(PromotionUiState())
    val uiState: StateFlow<PromotionUiState> = mutableUiState.asStateFlow()
    private var resolveJob: Job? = null

    fun changeInput(input: String) {
        // Repeating the same text is ignored, so a Resolved or Failed phase survives redundant
        // calls.
        if (input == uiState.value.input) return
        resolveJob?.cancel()
        mutableUiState.update { it.copy(input = input, phase = PromotionPhase.Idle) }
    }

    fun resolve() {
        val current = uiState.value
        // A Resolved phase blocks further lookups until the input changes or resetPhase is called.
        if (current.phase == PromotionPhase.Loading || current.phase is PromotionPhase.Resolved) return
        if (current.input.isBlank()) {
            mutableUiState.value = current.copy(phase = PromotionPhase.Failed(PromotionFailure.EMPTY))
            return
        }
        mutableUiState.value = current.copy(phase = PromotionPhase.Loading)
        resolveJob = viewModelScope.launch {
            val result = try {
                // Uses the input captured before launch, not whatever the state holds when the
                // call returns.
                when (val resolution = repository.resolve(current.input)) {
                    is PromotionResolution.Success -> PromotionPhase.Resolved(resolution.promotion)
                    is PromotionResolution.Failure -> PromotionPhase.Failed(resolution.reason)
                }
            } catch (error: Exception) {
                // A CancellationException is also caught here, and the ensureActive check below
                // then keeps it from being published.
                PromotionPhase.Failed(PromotionFailure.REQUEST_FAILED, error.apiErrorMessage())
            }
            // Discard the outcome if this job was cancelled in the meantime.
            ensureActive()
            mutableUiState.update { it.copy(phase = result) }
        }
    }

    fun resetPhase() {
        resolveJob?.cancel()
        mutableUiState.update { it.copy(phase = PromotionPhase.Idle) }
    }
}
