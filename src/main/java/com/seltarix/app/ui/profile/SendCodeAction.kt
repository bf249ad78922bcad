/*
 * Requests a code through the security flow and, if it is sent, shows a success message that
 * depends on whether delivery is local.
 */
package com.seltarix.app.ui.profile

import com.seltarix.app.ui.SeltarixFeedback

internal suspend fun sendCodeAction(state: SecurityFlowState, feedback: SeltarixFeedback) {
    val sent = state.sendCode(SendCodeErrorRef(feedback))
    if (sent) {
        feedback.success(if (state.isLocalCodeDelivery) "本地验证码已生成" else "验证码已发送")
    }
}
