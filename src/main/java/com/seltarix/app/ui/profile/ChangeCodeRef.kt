package com.seltarix.app.ui.profile

/**
 * Function object that forwards each entered code string to state.changeCode unchanged.
 */
internal class ChangeCodeRef(private val state: SecurityFlowState) : (String) -> Unit {
    override fun invoke(p1: String) = state.changeCode(p1)
}
