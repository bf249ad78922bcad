/*
 * Moves the security flow forward, sending any error message to the feedback.
 */
package com.seltarix.app.ui.profile

import com.seltarix.app.ui.SeltarixFeedback

internal suspend fun advanceAction(state: SecurityFlowState, feedback: SeltarixFeedback) {
    state.advance(AdvanceErrorRef(feedback))
}
