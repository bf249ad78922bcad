/*
 * Catalogs each error screen as a fixed record of title, message, icon and ordered action buttons,
 * so a screen needs only the enum constant to render. Three cases set accountNotice, namely
 * Expired, Replaced and AccountDisabled, while the rest take the false default.
 */
package com.seltarix.app.ui

/**
 * Buttons follow the order of each actions list, and Home appears in every case, so each screen
 * offers a way back.
 */
internal enum class ExceptionPage(
    val title: String,
    val message: String,
    val icon: PromotionSymbol,
    val actions: List<ExceptionPageAction>,
    val accountNotice: Boolean = false,
) {
    Expired(
        title = "登录已过期",
        message = "您的登录状态已失效，请重新登录后继续使用。",
        icon = PromotionSymbol.Clock,
        actions = listOf(ExceptionPageAction.Login, ExceptionPageAction.Home),
        accountNotice = true,
    ),
    /**
     * Replaced is the only case with three actions: Login, Home, then Support.
     */
    Replaced(
        title = "账号已在其他设备登录",
        message = "当前设备已退出登录。如非本人操作，请及时联系客服。",
        icon = PromotionSymbol.Shield,
        actions = listOf(ExceptionPageAction.Login, ExceptionPageAction.Home, ExceptionPageAction.Support),
        accountNotice = true,
    ),
    Network(
        title = "网络连接异常",
        message = "请检查网络连接，恢复网络后再试一次。",
        icon = PromotionSymbol.Link,
        actions = listOf(ExceptionPageAction.Reload, ExceptionPageAction.Home),
    ),
    Unavailable(
        title = "服务暂不可用",
        message = "服务暂时无法响应，请稍后重新加载。",
        icon = PromotionSymbol.Info,
        actions = listOf(ExceptionPageAction.Reload, ExceptionPageAction.Home),
    ),
    /**
     * Maintenance uses Recheck where the Network and Unavailable cases use Reload.
     */
    Maintenance(
        title = "系统维护中",
        message = "服务正在维护，请稍后再试。恢复时间以官方通知为准。",
        icon = PromotionSymbol.Clock,
        actions = listOf(ExceptionPageAction.Recheck, ExceptionPageAction.Home),
    ),
    Forbidden(
        title = "暂无访问权限",
        message = "当前账号无法访问此内容。如有疑问，请联系客服。",
        icon = PromotionSymbol.Shield,
        actions = listOf(ExceptionPageAction.Home, ExceptionPageAction.Support),
    ),
    AccountDisabled(
        title = "账户暂不可用",
        message = "当前账户已受到使用限制，请联系客服了解情况及处理方式。",
        icon = PromotionSymbol.Ban,
        actions = listOf(ExceptionPageAction.Support, ExceptionPageAction.Home),
        accountNotice = true,
    ),
    Missing(
        title = "页面不存在",
        message = "该页面可能已下线或地址有误，请返回首页继续使用。",
        icon = PromotionSymbol.Info,
        actions = listOf(ExceptionPageAction.Home, ExceptionPageAction.Support),
    ),
}
