/*
 * Defines the buttons error screens offer, each with its display label.
 */
package com.seltarix.app.ui

enum class ExceptionPageAction(val label: String) {
    Home("返回首页"),
    Login("重新登录"),
    Reload("重新加载"),
    Recheck("重新检查"),
    Support("联系客服"),
}
