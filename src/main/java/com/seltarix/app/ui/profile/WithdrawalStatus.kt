/*
 * Withdrawal states; filterLabel defaults to label, so only PROCESSING differs.
 */
package com.seltarix.app.ui.profile

enum class WithdrawalStatus(
    val label: String,
    val filterLabel: String = label,
) {
    PROCESSING("审核中", "提现中"),
    COMPLETED("已到账"),
    FAILED("失败"),
}
