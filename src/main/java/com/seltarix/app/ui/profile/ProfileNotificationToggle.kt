package com.seltarix.app.ui.profile

import com.seltarix.app.ui.SeltarixFeedback

internal class ProfileNotificationToggle(
    private val state: ProfileState,
    private val enabled: Boolean,
    private val feedback: SeltarixFeedback,
) {
    /**
     * A success message is shown only when setNotifications returns true; failures report through
     * reportError instead.
     */
    suspend operator fun invoke() {
        val ok = state.setNotifications(
            enabled = enabled,
            reportError = ProfileFeedbackErrorFunction(feedback)
        )
        if (ok) {
            feedback.success(if (enabled) "消息通知已开启" else "消息通知已关闭")
        }
    }
}
