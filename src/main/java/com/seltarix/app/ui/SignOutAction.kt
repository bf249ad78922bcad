/*
 * Packages sign-out as a no-argument function object. It keeps the auth and profile view models,
 * the back-stack holder and two callbacks, and forwards them all to signOut each time it is
 * invoked.
 */
package com.seltarix.app.ui

import androidx.compose.runtime.MutableState
import com.seltarix.app.auth.AuthViewModel
import com.seltarix.app.ui.profile.ProfileViewModel

internal class SignOutAction(
    private val auth: AuthViewModel,
    private val onInputChange: (String) -> Unit,
    private val onResetPromotion: () -> Unit,
    private val profile: ProfileViewModel,
    private val backStack: MutableState<ArrayList<Destination>>,
) : () -> Unit {
    override fun invoke() {
        signOut(
            auth = auth,
            onInputChange = onInputChange,
            onResetPromotion = onResetPromotion,
            profile = profile,
            backStack = backStack,
        )
    }
}
