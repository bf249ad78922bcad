/*
 * Lists two security confirmation kinds: phone change and cancellation.
 */
package com.seltarix.app.ui.profile

internal enum class SecurityConfirmation { PhoneChange, Cancellation }
