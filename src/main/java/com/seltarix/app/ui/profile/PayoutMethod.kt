/*
 * Enum of two payout methods, each carrying a fixed label string.
 */
package com.seltarix.app.ui.profile

enum class PayoutMethod(val label: String) {
    ALIPAY("支付宝"),
    WECHAT("微信")
}
