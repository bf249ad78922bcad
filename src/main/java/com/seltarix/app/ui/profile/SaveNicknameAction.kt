/*
 * Saves the nickname input through the profile state, which writes any failure message into
 * nicknameError; only a successful save clears the draft and shows a success message.
 */
package com.seltarix.app.ui.profile

import androidx.compose.runtime.MutableState

import com.seltarix.app.ui.SeltarixFeedback

internal suspend fun saveNicknameAction(
    state: ProfileState,
    input: String,
    feedback: SeltarixFeedback,
    nicknameError: MutableState<String?>,
    draft: MutableState<String?>
) {
    // Clears any earlier error before each attempt, so an old message never lingers.
    nicknameError.value = null
    val saved = state.saveNickname(input) { nicknameError.value = it }
    // When the save fails, the draft is left as it was.
    if (saved) {
        draft.value = null
        feedback.success("已修改昵称")
    }
}
