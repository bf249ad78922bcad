/*
 * Maps each of three SMS purposes to its fixed apiValue string.
 */
package com.seltarix.app.ui.profile

internal enum class SecuritySmsPurpose(val apiValue: String) {
    OldPhone("change_phone_old"),
    NewPhone("change_phone_new"),
    Cancellation("cancel_account"),
}
