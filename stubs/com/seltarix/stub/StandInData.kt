// Stand-in for the app's backend (not the real service): the in-memory data it keeps.
//
// Seeded catalogue (promotions/resolve finds an item by its code "SX" + 4 digits anywhere in the
// input, e.g. "https://item.seltarix.example/SX1001" or "商品编号 SX1003"):
//   SX1001 降噪头戴式耳机 ¥399.00, coupon ¥50, 12%   SX1002 保温运动水杯 ¥129.00, 20%
//   SX1003 补水保湿精华 ¥259.00, coupon ¥30, 25%     SX1004 黑色无线耳机 ¥599.00, 8%
//   SX1005 真无线蓝牙耳塞 ¥199.00, coupon ¥20, 15%   SX1006 旧款蓝牙耳塞: off sale (NOT_AVAILABLE)
// Every new account (SMS sign-up or signIn()) is seeded from its phone: 8 orders over the last
// 40 days (2 today PENDING, 3 SETTLED, 2 PENDING, 1 INVALID), a bound ALIPAY payout account, one
// completed withdrawal of ¥50.00, 2 invitations with rewards and a welcome message. Its balance
// (settled commissions + paid rewards - withdrawals) is above the ¥10.00 minimum withdrawal.
package com.seltarix.stub

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.random.Random

class Item(
    val code: String, val title: String, val subtitle: String, val listedFen: Long, val couponFen: Long?,
    val originalFen: Long?, val rateBp: Int, val monthlySales: Int, val image: String, val onSale: Boolean = true,
) {
    val saleFen get() = listedFen - (couponFen ?: 0)
    val commissionFen get() = (saleFen * rateBp + 5_000) / 10_000
    val rateLabel get() = if (rateBp % 100 == 0) "${rateBp / 100}%" else "%.1f%%".format(rateBp / 100.0)
}

val CATALOGUE = listOf(
    Item("SX1001", "降噪头戴式耳机", "主动降噪 · 40小时续航", 39_900, 5_000, 49_900, 1_200, 23_000, "HEADPHONES"),
    Item("SX1002", "保温运动水杯", "316不锈钢 · 750ml", 12_900, null, null, 2_000, 8_600, "BOTTLE"),
    Item("SX1003", "补水保湿精华", "玻尿酸 · 30ml", 25_900, 3_000, 32_900, 2_500, 15_400, "SKINCARE"),
    Item("SX1004", "黑色无线耳机", "蓝牙5.3 · 头戴式", 59_900, null, 69_900, 800, 1_200, "BLACK_HEADPHONES"),
    Item("SX1005", "真无线蓝牙耳塞", "入耳式 · 低延迟", 19_900, 2_000, null, 1_500, 52_000, "EARBUDS"),
    Item("SX1006", "旧款蓝牙耳塞", "已停售", 9_900, null, null, 1_000, 300, "EARBUDS", onSale = false),
)

class Order(
    val id: String, val number: String, val item: Item, val priceFen: Long, val commissionFen: Long,
    val orderedAt: LocalDateTime, var status: String, var settledOn: LocalDate? = null, var invalidAt: LocalDateTime? = null,
)

class Payout(val method: String, val label: String) {
    var account: String? = null; var id: String? = null; var version = 0L
}

class Withdrawal(
    val id: String, val key: String?, val amountFen: Long, val method: String, val accountId: String,
    val accountVersion: Long, val masked: String, val at: LocalDateTime, var status: String = "PROCESSING",
    var completedAt: LocalDateTime? = null,
)

class Invitation(val nickname: String, val at: LocalDateTime, val effective: Boolean, val rewardFen: Long, var rewardPaid: Boolean)

class Message(val title: String, val detail: String, val at: LocalDateTime)

class Account(var phone: String, val userId: String, var nickname: String, var gender: String, val inviteCode: String) {
    var notificationEnabled = true
    var payoutMethod = "ALIPAY"
    val orders = mutableListOf<Order>()
    val payouts = listOf(Payout("ALIPAY", "支付宝"), Payout("WECHAT", "微信"))
    val withdrawals = mutableListOf<Withdrawal>()
    val invitations = mutableListOf<Invitation>()
    val messages = mutableListOf<Message>()

    fun payout(method: String) = payouts.firstOrNull { it.method == method }
    fun settledFen() = orders.filter { it.status == "SETTLED" }.sumOf { it.commissionFen } +
        invitations.filter { it.rewardPaid }.sumOf { it.rewardFen }
    fun pendingFen() = orders.filter { it.status == "PENDING" }.sumOf { it.commissionFen }
    fun availableFen() = settledFen() - withdrawals.filter { it.status != "FAILED" }.sumOf { it.amountFen }
}

val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
fun fen(value: Long) = "¥%d.%02d".format(value / 100, value % 100)
fun mask(phone: String) = phone.take(3) + "****" + phone.takeLast(4)

/** Fills a new account with orders, a payout account, a withdrawal, invitations and a message. */
fun StandInBackend.seed(account: Account, now: LocalDateTime) {
    val random = Random(account.phone.hashCode())
    val plan = listOf(0 to "PENDING", 0 to "PENDING", 3 to "PENDING", 6 to "SETTLED", 9 to "INVALID",
        12 to "PENDING", 20 to "SETTLED", 35 to "SETTLED")
    plan.forEach { (daysAgo, status) ->
        val item = CATALOGUE[random.nextInt(5)]
        val day = now.toLocalDate().minusDays(daysAgo.toLong()).atStartOfDay()
        val at = if (daysAgo == 0) day.plusMinutes(random.nextLong(now.hour * 60L + now.minute + 1))
        else day.plusMinutes(480 + random.nextLong(720))
        account.orders += Order(nextId("O"), "%018d".format(random.nextLong(100_000_000_000_000_000L, 999_999_999_999_999_999L)),
            item, item.saleFen, item.commissionFen, at, status,
            settledOn = if (status == "SETTLED") at.toLocalDate().plusDays(5) else null,
            invalidAt = if (status == "INVALID") at.plusHours(20) else null)
    }
    account.payout("ALIPAY")!!.apply { this.account = account.phone; id = nextId("PA"); version = 1 }
    val past = now.minusDays(10)
    account.withdrawals += Withdrawal(nextId("W"), null, 5_000, "ALIPAY", account.payout("ALIPAY")!!.id!!, 1,
        mask(account.phone), past, "COMPLETED", past.plusHours(2))
    account.invitations += Invitation("小${"林王陈李"[random.nextInt(4)]}", now.minusDays(15), true, 500, true)
    account.invitations += Invitation("阿${"青木月星"[random.nextInt(4)]}", now.minusDays(2), false, 500, false)
    account.messages += Message("欢迎加入巧购", "分享好物链接即可赚取佣金，订单结算后可申请提现。", now)
}
