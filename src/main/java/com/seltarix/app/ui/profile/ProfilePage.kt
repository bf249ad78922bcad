/*
 * Lists the profile screens with their display titles and decides which ones are reachable from
 * the sign-in and invite settings. It also maps each way between the two payout account pages and
 * their PayoutMethod.
 */
package com.seltarix.app.ui.profile

enum class ProfilePage(val title: String) {
    Mine("我的"),
    Personal("个人资料"),
    Income("收益明细"),
    Withdraw("提现申请"),
    WithdrawalRecords("提现记录"),
    Accounts("收款账户"),
    AlipayAccount("支付宝收款账号"),
    WechatAccount("微信收款账号"),
    Invite("邀请好友"),
    InviteCode("我的邀请码"),
    Invitations("我的邀请"),
    Rewards("邀请奖励明细"),
    Tutorials("推广教程"),
    Support("联系客服"),
    Settings("设置"),
    Security("账户安全"),
    About("关于巧购"),
    Messages("消息中心"),
    Wallet("我的钱包"),
    Help("帮助中心");

    /**
     * Five pages are open to everyone. The four invite pages also need inviting enabled, so being
     * signed in is not enough for them. Every other page needs sign-in only.
     */
    fun isAccessible(signedIn: Boolean, inviteEnabled: Boolean): Boolean = when (this) {
        Mine, Tutorials, Support, About, Help -> true
        Invite, InviteCode, Invitations, Rewards -> signedIn && inviteEnabled
        else -> signedIn
    }

    /** The payout method edited on this page, or null for other pages. */
    val payoutMethod: PayoutMethod?
        get() = when (this) {
            AlipayAccount -> PayoutMethod.ALIPAY
            WechatAccount -> PayoutMethod.WECHAT
            else -> null
        }

    companion object {
        /** The page on which each editable payout method is configured. */
        fun accountEditor(method: PayoutMethod): ProfilePage = when (method) {
            // This when has no else branch, so a new PayoutMethod constant will not compile until
            // it is given a page here.
            PayoutMethod.ALIPAY -> AlipayAccount
            PayoutMethod.WECHAT -> WechatAccount
        }
    }
}
