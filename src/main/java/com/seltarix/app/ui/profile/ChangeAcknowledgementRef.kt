/*
 * Callable object that passes each Boolean acknowledgement value straight to
 * state.changeAcknowledgement.
 */
package com.seltarix.app.ui.profile

internal class ChangeAcknowledgementRef(private val state: SecurityFlowState) : (Boolean) -> Unit {
    override fun invoke(acknowledged: Boolean) = state.changeAcknowledgement(acknowledged)
}
