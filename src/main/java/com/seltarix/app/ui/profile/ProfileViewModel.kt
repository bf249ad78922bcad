/*
 * Owns the profile screen's ProfileState and an optional security flow. Both are held as Compose
 * state, so readers recompose when either is replaced.
 */
package com.seltarix.app.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import com.seltarix.app.auth.SmsSendState
import com.seltarix.app.network.ApiClient

internal class ProfileViewModel(
    private val api: ApiClient,
    private val smsSends: SmsSendState = SmsSendState()
) : ViewModel() {
    var state by mutableStateOf(ProfileState(api))
        private set
    var securityFlow by mutableStateOf<SecurityFlowState?>(null)
        private set

    fun startSecurityFlow(phone: String, action: MemberSecurityAction) {
        // Without a loaded security record that has a masked phone, no flow starts and any
        // existing flow stays as it is.
        val maskedPhone = state.security.value?.maskedPhone ?: return
        // Each flow gets a new repository but shares the view model's SmsSendState, so send state
        // outlives discarded flows.
        securityFlow = SecurityFlowState(
            repository = ProfileSecurityRepository(api),
            originalPhone = phone,
            action = action,
            maskedPhone = maskedPhone
            ,
            smsSends = smsSends
        )
    }

    fun discardSecurityFlow() {
        securityFlow = null
    }

    fun resetSession() {
        // Replaces the whole state object instead of clearing fields, and leaves securityFlow
        // untouched.
        state = ProfileState(api)
    }
}
