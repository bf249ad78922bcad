/*
 * Suspends while the profile state loads the given page, passing along the signed-in flag.
 */
package com.seltarix.app.ui.profile

internal suspend fun loadPageAction(state: ProfileState, page: ProfilePage, signedIn: Boolean) {
    state.loadPage(page, signedIn)
}
