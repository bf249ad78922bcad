/*
 * Callable object that passes each phone string straight to state.changeNewPhone.
 */
package com.seltarix.app.ui.profile

internal class ChangeNewPhoneRef(private val state: SecurityFlowState) : (String) -> Unit {
    override fun invoke(phone: String) = state.changeNewPhone(phone)
}
