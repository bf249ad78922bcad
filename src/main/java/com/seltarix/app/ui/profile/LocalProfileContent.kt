/*
 * Holds fixed profile content in memory: tutorial entries, FAQ articles and support details that
 * reuse the FAQ list.
 */
package com.seltarix.app.ui.profile

internal object LocalProfileContent {
    val tutorials = listOf(
        ProfileTutorial("新手入门", "1分钟了解巧购", "复制商品分享内容，粘贴到首页，点击一键解析。"),
        ProfileTutorial("如何转链", "快速获取商品推广链接", "将商品链接或分享口令粘贴到首页，解析后复制推广文案。"),
        ProfileTutorial("如何推广", "高效分享，提升转化", "分享真实商品信息与推广文案，避免夸大宣传。"),
        ProfileTutorial("如何获得佣金", "订单结算与收益说明", "订单符合结算规则并完成结算后，可在收益明细查看佣金。"),
        ProfileTutorial("如何提现", "提现流程与到账时间", "在我的页面进入可提现余额，选择收款账户并提交申请。")
    )

    val faq = listOf(
        ProfileArticle("提现什么时候到账？", "提现到账时间以平台实际处理为准。"),
        ProfileArticle("如何获取商品链接？", "复制商品分享内容，粘贴到首页并解析。"),
        ProfileArticle("佣金如何计算？", "根据商品实际佣金规则与有效订单结算情况计算。"),
        ProfileArticle("订单状态说明？", "待结算表示等待确认收货与结算。已结算表示收益完成结算。失效表示订单不符合结算规则。")
    )

    /**
     * The faq property must be declared above this one so that it is already set when passed here.
     * The message says online customer service is unavailable and points users to the FAQ.
     */
    val support = SupportDetails(
        "在线客服",
        "",
        "在线客服暂不可用，可以先查看常见问题。",
        faq
    )

}
