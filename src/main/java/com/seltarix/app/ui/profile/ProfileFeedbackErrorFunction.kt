/*
 * Adapts SeltarixFeedback into a (String) -> Unit callback that shows each message as an error.
 */
package com.seltarix.app.ui.profile

import com.seltarix.app.ui.SeltarixFeedback

internal class ProfileFeedbackErrorFunction(private val feedback: SeltarixFeedback) : (String) -> Unit {
    override fun invoke(message: String) {
        feedback.showError(message)
    }
}
