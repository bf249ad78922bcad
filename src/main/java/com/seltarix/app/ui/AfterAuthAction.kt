/*
 * Wraps the post-authentication step in a function object of type (AuthTarget) -> Unit. It passes
 * the callbacks, view models and Compose state holders it was built with, plus the target given at
 * call time, to afterAuth.
 */
package com.seltarix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.seltarix.app.auth.AuthTarget
import com.seltarix.app.auth.AuthViewModel
import com.seltarix.app.ui.profile.ProfileViewModel

internal class AfterAuthAction(
    private val onRefreshFeatures: () -> Unit,
    private val onResolve: () -> Unit,
    private val pendingDestination: MutableState<Destination>,
    private val profile: ProfileViewModel,
    private val backStack: MutableState<ArrayList<Destination>>,
    private val auth: AuthViewModel,
    private val latestInviteEnabled: State<Boolean>,
    private val debugAvailable: Boolean,
) : (AuthTarget) -> Unit {
    /**
     * The state holders are forwarded rather than their values, so afterAuth can read the values
     * current at each call, while debugAvailable stays as it was at construction.
     */
    override fun invoke(target: AuthTarget) {
        afterAuth(
            onRefreshFeatures = onRefreshFeatures,
            onResolve = onResolve,
            pendingDestination = pendingDestination,
            profile = profile,
            backStack = backStack,
            auth = auth,
            latestInviteEnabled = latestInviteEnabled,
            debugAvailable = debugAvailable,
            target = target,
        )
    }
}
