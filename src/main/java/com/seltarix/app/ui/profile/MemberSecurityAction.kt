/*
 * Enum of two security actions, each carrying a fixed label string.
 */
package com.seltarix.app.ui.profile

enum class MemberSecurityAction(val label: String) {
    ChangePhone("修改手机号"),
    CloseAccount("注销账户")
}
