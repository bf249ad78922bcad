/*
 * Bundles a wallet summary with its list of income records.
 */
package com.seltarix.app.ui.profile

internal data class WalletIncome(
    val summary: WalletSummary,
    val records: List<IncomeRecord>,
)
