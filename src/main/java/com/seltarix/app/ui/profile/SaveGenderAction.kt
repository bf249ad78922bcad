/*
 * Saves the selected gender through the profile state, which writes any failure message into
 * genderError; only a successful save clears the draft and shows a success message.
 */
package com.seltarix.app.ui.profile

import androidx.compose.runtime.MutableState

import com.seltarix.app.UserGender
import com.seltarix.app.ui.SeltarixFeedback

internal suspend fun saveGenderAction(
    state: ProfileState,
    selected: UserGender,
    feedback: SeltarixFeedback,
    genderError: MutableState<String?>,
    genderDraft: MutableState<UserGender?>
) {
    // Clears any earlier error before each attempt, so an old message never stays beside a new
    // result.
    genderError.value = null
    val saved = state.saveGender(selected) { genderError.value = it }
    // When the save fails, genderDraft is left as it was.
    if (saved) {
        genderDraft.value = null
        feedback.success("已修改性别")
    }
}
