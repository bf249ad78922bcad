/*
 * Binds the profile view model and the back-stack state to selectTab, so only the chosen MainTab
 * is supplied when the object is called.
 */
package com.seltarix.app.ui

import androidx.compose.runtime.MutableState
import com.seltarix.app.ui.profile.ProfileViewModel

internal class SelectTabAction(
    private val profile: ProfileViewModel,
    private val backStack: MutableState<ArrayList<Destination>>,
) : (MainTab) -> Unit {
    override fun invoke(tab: MainTab) {
        selectTab(profile = profile, backStack = backStack, tab = tab)
    }
}
