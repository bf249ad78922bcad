package com.seltarix.app.ui.profile

data class PayoutAccount(
    val method: PayoutMethod,
    val label: String,
    val bound: Boolean,
    val maskedAccount: String?,
    val id: String? = null,
    val version: Long? = null
) {
    // Bound accounts count as registered only with a visible account, an id and a positive version.
    val registered: Boolean
        get() = bound && !maskedAccount.isNullOrBlank() && !id.isNullOrBlank() && version != null && version > 0
}
