/*
 * Callable object that forwards each error message to feedback.showError, serving as the error
 * callback for sending a code.
 */
package com.seltarix.app.ui.profile

import com.seltarix.app.ui.SeltarixFeedback

internal class SendCodeErrorRef(private val feedback: SeltarixFeedback) : (String) -> Unit {
    override fun invoke(message: String) = feedback.showError(message)
}
