/*
 * A no-argument function object that forwards its auth and profile view models, and the
 * pending-destination and back-stack state holders, to goBack on every call.
 */
package com.seltarix.app.ui

import androidx.compose.runtime.MutableState
import com.seltarix.app.auth.AuthViewModel
import com.seltarix.app.ui.profile.ProfileViewModel

internal class GoBackAction(
    private val auth: AuthViewModel,
    private val profile: ProfileViewModel,
    private val pendingDestination: MutableState<Destination>,
    private val backStack: MutableState<ArrayList<Destination>>,
) : () -> Unit {
    override fun invoke() {
        goBack(
            auth = auth,
            profile = profile,
            pendingDestination = pendingDestination,
            backStack = backStack,
        )
    }
}
