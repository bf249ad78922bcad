/*
 * Callable object that passes each code string straight to state.changeCode.
 */
package com.seltarix.app.ui.profile

internal class ChangeCodeRef(private val state: SecurityFlowState) : (String) -> Unit {
    override fun invoke(code: String) = state.changeCode(code)
}
