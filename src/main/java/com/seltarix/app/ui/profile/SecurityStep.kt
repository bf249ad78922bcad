/*
 * Lists seven steps spanning phone-change verification and cancellation flows.
 */
package com.seltarix.app.ui.profile

internal enum class SecurityStep {
    VerifyOldPhone,
    VerifyNewPhone,
    PhoneChanged,
    CancellationNotice,
    CancellationBlocked,
    VerifyCancellation,
    CancellationResult,
}
