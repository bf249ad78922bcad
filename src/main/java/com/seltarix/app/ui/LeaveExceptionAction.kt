/*
 * A no-argument function object that holds feedback, the profile view model and three Compose
 * state holders, and passes them to leaveException on every call. The holders are shared by
 * reference, so any writes made there reach every other reader of that state.
 */
package com.seltarix.app.ui

import androidx.compose.runtime.MutableState
import com.seltarix.app.ui.profile.ProfileViewModel

internal class LeaveExceptionAction(
    private val feedback: SeltarixFeedback,
    private val pendingDestination: MutableState<Destination>,
    private val profile: ProfileViewModel,
    private val backStack: MutableState<ArrayList<Destination>>,
    private val pageException: MutableState<ExceptionPage?>,
) : () -> Unit {
    override fun invoke() {
        leaveException(
            feedback = feedback,
            pendingDestination = pendingDestination,
            profile = profile,
            backStack = backStack,
            pageException = pageException,
        )
    }
}
