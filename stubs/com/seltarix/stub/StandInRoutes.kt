// Stand-in for the app's backend (not the real service): its endpoints and their rules.
package com.seltarix.stub

import java.time.LocalDate
import org.json.JSONObject

/** A security SMS challenge, or (code == null) a granted verification / eligibility token. */
internal class Grant(val account: Account, val purpose: String, val phone: String, val code: StandInBackend.Code?, val until: Long)

private val PHONE = Regex("1[3-9]\\d{9}")
private val GENDERS = setOf("male", "female", "unknown")

internal fun StandInBackend.routes(): List<Route> {
    val grants = mutableMapOf<String, Grant>()

    fun grant(account: Account, purpose: String, phone: String = account.phone, code: StandInBackend.Code? = null): String =
        token().also { grants[it] = Grant(account, purpose, phone, code, millis() + 600_000) }

    fun granted(token: String, account: Account, purpose: String, challenge: Boolean = false): Grant =
        grants[token]?.takeIf { it.account === account && it.purpose == purpose && (it.code != null) == challenge && it.until > millis() }
            ?: throw if (challenge) ApiError(400, "SECURITY_CODE_UNAVAILABLE", "验证码已失效，请重新获取。")
            else ApiError(400, "SECURITY_FLOW_EXPIRED", "操作已超时，请重新验证。")

    fun signedInAnswer(tokens: StandInBackend.Tokens) =
        obj("status" to "signed_in", "phone" to tokens.phone, "token" to tokens.token, "refreshToken" to tokens.refreshToken)

    fun member(a: Account): JSONObject {
        val today = now().toLocalDate()
        val live = a.orders.filter { it.status != "INVALID" }
        return obj("userId" to a.userId, "maskedPhone" to mask(a.phone), "nickname" to a.nickname, "gender" to a.gender,
            "earnings" to obj("totalIncomeFen" to a.settledFen(), "availableFen" to a.availableFen(),
                "todayIncomeFen" to live.filter { it.orderedAt.toLocalDate() == today }.sumOf { it.commissionFen },
                "monthOrders" to a.orders.count { it.orderedAt.toLocalDate().withDayOfMonth(1) == today.withDayOfMonth(1) }))
    }

    fun wallet(a: Account) = obj("totalIncomeFen" to a.settledFen(), "pendingIncomeFen" to a.pendingFen(),
        "availableFen" to a.availableFen(), "minimumWithdrawalFen" to minimumWithdrawalFen)

    fun order(o: Order) = obj("id" to o.id, "name" to o.item.title, "price" to fen(o.priceFen), "commission" to fen(o.commissionFen),
        "orderedAt" to o.orderedAt.format(TIME), "number" to o.number, "status" to o.status,
        "paidAt" to o.orderedAt.plusMinutes(2).format(TIME),
        "settlementDate" to (o.settledOn ?: o.orderedAt.toLocalDate().plusDays(15).takeIf { o.status == "PENDING" })?.toString(),
        "invalidationTime" to o.invalidAt?.format(TIME),
        "actualCommission" to when (o.status) { "SETTLED" -> fen(o.commissionFen); "INVALID" -> fen(0); else -> null },
        "invalidationReason" to (if (o.status == "INVALID") "买家已退款，订单失效" else null),
    ).put("image", o.item.image)

    fun withdrawal(w: Withdrawal) = obj("id" to w.id, "amountFen" to w.amountFen, "timeLabel" to w.at.format(TIME), "status" to w.status,
        "method" to w.method, "maskedAccount" to w.masked, "completedTimeLabel" to w.completedAt?.format(TIME))

    fun payouts(a: Account) = obj("payoutMethod" to a.payoutMethod, "accounts" to array(a.payouts) {
        obj("method" to it.method, "label" to it.label, "bound" to (it.account != null), "maskedAccount" to it.account?.let(::maskAccount),
            "id" to it.id, "version" to it.version.takeIf { v -> v > 0 })
    })

    fun blockers(a: Account) = array(a.withdrawals.filter { it.status == "PROCESSING" }) {
        obj("type" to "WITHDRAWAL_PROCESSING", "title" to "提现处理中", "message" to "${fen(it.amountFen)} 的提现尚未完成，完成后才能注销账户。")
    }


    fun newWithdrawal(a: Account, key: String, amount: Long, method: String, accountId: String, version: Long): Withdrawal {
        if (amount < minimumWithdrawalFen) throw ApiError(400, "INVALID_WITHDRAWAL_AMOUNT", "单笔提现不能低于${fen(minimumWithdrawalFen)}。")
        val payout = a.payout(method) ?: throw ApiError(400, "INVALID_PAYOUT_METHOD", "不支持的收款方式。")
        val bound = payout.account ?: throw ApiError(409, "PAYOUT_ACCOUNT_UNBOUND", "请先绑定${payout.label}收款账户。")
        if (payout.id != accountId || payout.version != version) throw ApiError(409, "PAYOUT_ACCOUNT_CHANGED", "收款账户已变更，请确认后重新提交。")
        if (amount > a.availableFen()) throw ApiError(409, "INSUFFICIENT_BALANCE", "可提现余额不足。")
        val w = Withdrawal(nextId("W"), key, amount, method, accountId, version, maskAccount(bound), now())
        a.withdrawals += w
        a.messages.add(0, Message("提现申请已提交", "${fen(amount)} 提现至${payout.label}（${w.masked}）正在处理。", now()))
        return w
    }

    fun phoneOf(call: Call, field: String = "phone") = call.text(field).also {
        if (!it.matches(PHONE)) throw ApiError(400, "INVALID_PHONE", "请输入正确的11位手机号。")
    }

    return listOf(
        Route("GET", "health") { _, _ -> obj("status" to "ok") },
        Route("GET", "api/features") { _, _ -> obj("inviteEnabled" to inviteEnabled) },

        // ---- sign-in ----
        Route("POST", "api/auth/code") { call, _ ->
            val phone = phoneOf(call)
            if (!call.body.optBoolean("consent")) throw ApiError(400, "CONSENT_REQUIRED", "请先阅读并同意用户服务协议和隐私政策。")
            loginCodes[phone] = newCode(phone, "login")
            obj("resendAfterSeconds" to resendSeconds, "codeLength" to 6, "delivery" to "log")
        },
        Route("POST", "api/auth/verify") { call, _ ->
            val phone = phoneOf(call)
            checkCode(loginCodes[phone], call.text("code"), "SMS_CODE_EXPIRED") { loginCodes.remove(phone) }
            accounts[phone]?.let { signedInAnswer(openSession(it)) } ?: token().let {
                registrations[it] = phone to millis() + 600_000
                obj("status" to "registration_required", "registrationToken" to it)
            }
        },
        Route("POST", "api/auth/register") { call, _ ->
            val phone = registrations[call.text("registrationToken")]?.takeIf { it.second > millis() }?.first
                ?: throw ApiError(400, "INVALID_REGISTRATION_TOKEN", "注册已失效，请重新验证手机号。")
            val gender = call.text("gender").takeIf { it in GENDERS } ?: throw ApiError(400, "INVALID_GENDER", "请选择性别。")
            val nickname = call.text("nickname").takeIf { it.isNotEmpty() }
            if (nickname != null && nickname.length > 16) throw ApiError(400, "INVALID_NICKNAME", "昵称为1-16个字符。")
            val inviter = call.text("inviteCode").takeIf { it.isNotEmpty() }?.let { code ->
                accounts.values.firstOrNull { inviteEnabled && it.inviteCode.equals(code, ignoreCase = true) }
                    ?: throw ApiError(400, "INVALID_INVITE_CODE", "邀请码无效，请核对后重试。")
            }
            registrations.remove(call.text("registrationToken"))
            val account = accounts[phone] ?: createAccount(phone, nickname, gender).also { new ->
                inviter?.invitations?.add(0, Invitation(new.nickname, now(), true, 500, false))
                inviter?.messages?.add(0, Message("邀请成功", "${new.nickname} 已通过你的邀请码注册，奖励 ${fen(500)} 待发放。", now()))
            }
            signedInAnswer(openSession(account))
        },
        Route("POST", "api/auth/logout") { call, _ ->
            val refresh = call.text("refreshToken")
            sessions.filter { it.access == bearer(call) || (refresh.isNotEmpty() && it.refresh == refresh) }.forEach { it.state = "REVOKED" }
            null
        },
        Route("GET", "api/auth/session") { call, _ -> obj("phone" to signedIn(call).phone) },
        Route("POST", "api/auth/refresh") { call, _ ->
            val session = sessions.firstOrNull { it.refresh == call.text("refreshToken") && it.refreshUntil > millis() }
                ?: throw ApiError(401, "SESSION_EXPIRED", "登录已过期，请重新登录。")
            when (session.state) {
                "REPLACED" -> throw ApiError(401, "SESSION_REPLACED", "账号已在其他设备登录，请重新登录。")
                "REVOKED" -> throw ApiError(401, "SESSION_EXPIRED", "登录已过期，请重新登录。")
            }
            session.access = token(); session.accessUntil = millis() + accessTtlSeconds * 1000
            obj("token" to session.access, "phone" to session.account.phone)
        },

        // ---- content ----
        Route("GET", "api/content/about") { _, _ ->
            obj("name" to "巧购", "tagline" to "分享好物，轻松赚佣金", "documents" to array(DOCUMENTS) { obj("title" to it.first, "body" to it.second) })
        },
        Route("GET", "api/content/support") { _, _ ->
            obj("title" to "联系客服", "hours" to "每天 09:00-21:00", "message" to "遇到问题请先查看常见问题，仍未解决可在服务时间内联系在线客服。",
                "faq" to array(FAQ) { obj("title" to it.first, "body" to it.second) })
        },

        // ---- promotions ----
        Route("POST", "api/promotions/resolve") { call, _ ->
            signedIn(call)
            val input = call.text("input")
            if (input.isBlank()) throw ApiError(400, "EMPTY", "请输入商品链接或口令。")
            val code = Regex("SX\\d{4}", RegexOption.IGNORE_CASE).find(input)?.value?.uppercase()
            val item = CATALOGUE.firstOrNull { it.code == code } ?: throw ApiError(422, "INVALID", "未识别到商品，请检查链接。")
            if (!item.onSale) throw ApiError(409, "NOT_AVAILABLE", "该商品已下架或暂无推广。")
            val sales = if (item.monthlySales >= 10_000) "月销 %.1f万".format(item.monthlySales / 10_000.0) else "月销 ${item.monthlySales}"
            obj("promotion" to obj("title" to item.title, "subtitle" to item.subtitle, "listedPriceFen" to item.listedFen,
                "salePriceFen" to item.saleFen, "originalPriceFen" to item.originalFen, "couponFen" to item.couponFen,
                "commissionFen" to item.commissionFen, "commissionRateLabel" to item.rateLabel, "salesLabel" to sales,
                "highCommission" to (item.rateBp >= 2_000), "hot" to (item.monthlySales >= 20_000),
                "copyText" to "【${item.title}】${item.subtitle}\n券后价 ${fen(item.saleFen)}\nhttps://item.seltarix.example/${item.code}"))
        },

        // ---- orders ----
        Route("GET", "api/orders/center") { call, _ ->
            val a = signedIn(call)
            val status = when (call.query["tab"]) { "ALL", null -> null; "PAID" -> "PENDING"; "SETTLED" -> "SETTLED"; "INVALID" -> "INVALID"
                else -> throw ApiError(400, "INVALID_TAB", "未知的订单分类。") }
            val today = now().toLocalDate()
            val todays = a.orders.filter { it.orderedAt.toLocalDate() == today && it.status != "INVALID" }
            obj("summary" to obj("todayOrders" to todays.size, "todayEstimatedEarningsFen" to todays.sumOf { it.commissionFen },
                "monthSettledFen" to a.orders.filter { it.settledOn?.withDayOfMonth(1) == today.withDayOfMonth(1) }.sumOf { it.commissionFen }),
                "orders" to array(a.orders.filter { status == null || it.status == status }.sortedByDescending { it.orderedAt }, ::order))
        },
        Route("GET", "api/orders") { call, _ ->
            val a = signedIn(call)
            val keyword = call.query["keyword"].orEmpty().trim()
            val status = call.query["status"]?.also { if (it !in setOf("PENDING", "SETTLED", "INVALID")) throw ApiError(400, "INVALID_STATUS", "未知的订单状态。") }
            val (from, to) = listOf("startDate", "endDate").map { key ->
                call.query[key]?.let { runCatching { LocalDate.parse(it) }.getOrElse { throw ApiError(400, "INVALID_DATE", "日期格式应为 yyyy-MM-dd。") } }
            }
            obj("orders" to array(a.orders.filter { o ->
                val day = o.orderedAt.toLocalDate()
                (keyword.isEmpty() || o.item.title.contains(keyword, true) || o.number.contains(keyword) || o.id.equals(keyword, true)) &&
                    (status == null || o.status == status) && (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))
            }.sortedByDescending { it.orderedAt }, ::order))
        },
        Route("GET", "api/orders/{}") { call, (id) ->
            order(signedIn(call).orders.firstOrNull { it.id == id } ?: throw ApiError(404, "NOT_FOUND", "订单不存在或已删除。"))
        },

        // ---- profile ----
        Route("GET", "api/profile") { call, _ -> member(signedIn(call)) },
        Route("PATCH", "api/profile") { call, _ ->
            val a = signedIn(call)
            if (call.body.has("nickname")) a.nickname = call.text("nickname").takeIf { it.length in 1..16 }
                ?: throw ApiError(400, "INVALID_NICKNAME", "昵称为1-16个字符。")
            if (call.body.has("gender")) a.gender = call.text("gender").takeIf { it in GENDERS } ?: throw ApiError(400, "INVALID_GENDER", "请选择性别。")
            member(a)
        },
        Route("GET", "api/profile/settings") { call, _ -> obj("notificationEnabled" to signedIn(call).notificationEnabled) },
        Route("PATCH", "api/profile/settings") { call, _ ->
            val a = signedIn(call)
            if (!call.body.has("notificationEnabled")) throw ApiError(400, "INVALID_REQUEST", "缺少设置项。")
            a.notificationEnabled = call.body.getBoolean("notificationEnabled")
            obj("notificationEnabled" to a.notificationEnabled)
        },
        Route("GET", "api/profile/security") { call, _ ->
            val a = signedIn(call)
            obj("maskedPhone" to mask(a.phone), "actions" to array(listOf("修改手机号", "注销账户")) { it },
                "actionMessage" to (if (blockers(a).length() > 0) "有提现正在处理中，完成后才能注销账户。" else null))
        },
        Route("GET", "api/profile/invite") { call, _ ->
            val a = signedIn(call)
            obj("code" to a.inviteCode, "shareText" to "我在巧购分享好物赚佣金，注册时填写我的邀请码 ${a.inviteCode} 一起赚！",
                "rules" to "好友通过你的邀请码注册并完成首单，你可获得 ${fen(500)} 奖励，奖励在好友订单结算后发放。",
                "steps" to array(INVITE_STEPS) { obj("title" to it.first, "description" to it.second) })
        },
        Route("GET", "api/profile/invitations") { call, _ ->
            val list = signedIn(call).invitations
            obj("total" to list.size, "effective" to list.count { it.effective }, "records" to array(list) {
                obj("nickname" to it.nickname, "timeLabel" to it.at.format(TIME), "effective" to it.effective)
            })
        },
        Route("GET", "api/profile/invitation-rewards") { call, _ ->
            val list = signedIn(call).invitations.filter { it.effective }
            obj("totalFen" to list.sumOf { it.rewardFen }, "pendingFen" to list.filter { !it.rewardPaid }.sumOf { it.rewardFen },
                "paidFen" to list.filter { it.rewardPaid }.sumOf { it.rewardFen },
                "records" to array(list) { obj("amountFen" to it.rewardFen, "timeLabel" to it.at.format(TIME)) })
        },
        Route("GET", "api/profile/messages") { call, _ ->
            obj("messages" to array(signedIn(call).messages) { obj("title" to it.title, "detail" to it.detail, "timeLabel" to it.at.format(TIME)) })
        },

        // ---- wallet ----
        Route("GET", "api/wallet") { call, _ -> wallet(signedIn(call)) },
        Route("GET", "api/wallet/income") { call, _ ->
            val a = signedIn(call)
            val today = now().toLocalDate()
            val from = when (call.query["period"]) { "TODAY" -> today; "YESTERDAY" -> today.minusDays(1); "LAST_7_DAYS" -> today.minusDays(6)
                "LAST_30_DAYS" -> today.minusDays(29); else -> throw ApiError(400, "INVALID_PERIOD", "未知的时间范围。") }
            val to = if (call.query["period"] == "YESTERDAY") from else today
            wallet(a).put("records", array(a.orders.filter { it.status != "INVALID" && it.orderedAt.toLocalDate() in from..to }
                .sortedByDescending { it.orderedAt }) {
                obj("title" to it.item.title, "image" to it.item.image, "amountFen" to it.commissionFen, "timeLabel" to it.orderedAt.format(TIME))
            })
        },
        Route("GET", "api/wallet/payout-accounts") { call, _ -> payouts(signedIn(call)) },
        Route("PUT", "api/wallet/payout-accounts/{}") { call, (method) ->
            val a = signedIn(call)
            val payout = a.payout(method) ?: throw ApiError(400, "INVALID_PAYOUT_METHOD", "不支持的收款方式。")
            val account = call.text("account")
            val valid = if (method == "ALIPAY") account.matches(PHONE) || account.matches(Regex("[^@\\s]+@[^@\\s]+\\.[A-Za-z]+"))
            else account.matches(Regex("[A-Za-z][A-Za-z0-9_-]{5,19}")) || account.matches(PHONE)
            if (!valid) throw ApiError(400, "INVALID_PAYOUT_ACCOUNT", "收款账号格式不正确。")
            payout.account = account; payout.id = nextId("PA"); payout.version++
            a.payoutMethod = method
            a.messages.add(0, Message("收款账户已更新", "${payout.label}收款账户已变更为 ${maskAccount(account)}。", now()))
            payouts(a)
        },
        Route("GET", "api/wallet/withdrawals") { call, _ ->
            val status = call.query["status"]
            obj("records" to array(signedIn(call).withdrawals.filter { status == null || it.status == status }.sortedByDescending { it.at }, ::withdrawal))
        },
        Route("POST", "api/wallet/withdrawals") { call, _ ->
            val a = signedIn(call)
            val key = call.header("Idempotency-Key")?.trim().orEmpty()
            if (key.isEmpty()) throw ApiError(400, "IDEMPOTENCY_KEY_REQUIRED", "缺少请求标识。")
            if (!key.matches(Regex("[A-Za-z0-9-]{8,64}"))) throw ApiError(400, "INVALID_IDEMPOTENCY_KEY", "请求标识无效。")
            val amount = call.body.optLong("amountFen", -1)
            val method = call.text("method")
            val accountId = call.text("accountId")
            val version = call.body.optLong("accountVersion", -1)
            val same = a.withdrawals.firstOrNull { it.key == key }?.also {
                if (it.amountFen != amount || it.method != method || it.accountId != accountId || it.accountVersion != version)
                    throw ApiError(409, "IDEMPOTENCY_KEY_REUSED", "请求标识已用于另一笔提现。")
            }
            obj("withdrawal" to withdrawal(same ?: newWithdrawal(a, key, amount, method, accountId, version)))
        },
        Route("GET", "api/wallet/withdrawals/requests/{}") { call, (key) ->
            JSONObject().put("withdrawal", signedIn(call).withdrawals.firstOrNull { it.key == key }?.let(::withdrawal) ?: JSONObject.NULL)
        },

        // ---- security: phone change and account closure ----
        Route("POST", "api/profile/security/sms/send") { call, _ ->
            val a = signedIn(call)
            val purpose = call.text("purpose")
            val phone = when (purpose) {
                "change_phone_old" -> a.phone
                "change_phone_new" -> phoneOf(call).also {
                    granted(call.text("oldVerificationToken"), a, "change_phone_old:verified")
                    if (it == a.phone) throw ApiError(400, "SAME_PHONE", "新手机号不能与当前手机号相同。")
                    if (accounts.containsKey(it)) throw ApiError(409, "PHONE_ALREADY_BOUND", "该手机号已绑定其他账号。")
                }
                "cancel_account" -> a.phone.also { granted(call.text("eligibilityToken"), a, "eligibility") }
                else -> throw ApiError(400, "INVALID_PURPOSE", "未知的验证用途。")
            }
            val code = newCode(phone, purpose, key = a.userId + purpose)
            obj("challenge" to grant(a, purpose, phone, code), "resendAfterSeconds" to resendSeconds, "codeLength" to 6, "delivery" to "log")
        },
        Route("POST", "api/profile/security/sms/verify") { call, _ ->
            val a = signedIn(call)
            val purpose = call.text("purpose")
            if (purpose == "cancel_account") granted(call.text("eligibilityToken"), a, "eligibility")
            val challenge = call.text("challenge")
            checkCode(granted(challenge, a, purpose, challenge = true).code, call.text("code"), "SECURITY_CODE_UNAVAILABLE") { grants.remove(challenge) }
            obj("verificationToken" to grant(a, "$purpose:verified"))
        },
        Route("POST", "api/profile/security/phone/change") { call, _ ->
            val a = signedIn(call)
            if (!call.body.optBoolean("confirmed")) throw ApiError(400, "CONFIRMATION_REQUIRED", "请确认修改手机号。")
            val old = call.text("oldVerificationToken")
            granted(old, a, "change_phone_old:verified")
            val challenge = call.text("newChallenge")
            val newPhone = phoneOf(call, "newPhone")
            val pending = granted(challenge, a, "change_phone_new", challenge = true)
            if (pending.phone != newPhone) throw ApiError(400, "SECURITY_CODE_UNAVAILABLE", "验证码与新手机号不匹配，请重新获取。")
            if (accounts.containsKey(newPhone)) throw ApiError(409, "PHONE_ALREADY_BOUND", "该手机号已绑定其他账号。")
            checkCode(pending.code, call.text("code"), "SECURITY_CODE_UNAVAILABLE") { grants.remove(challenge) }
            grants.remove(old)
            accounts.remove(a.phone); a.phone = newPhone; accounts[newPhone] = a
            a.messages.add(0, Message("手机号已修改", "账号绑定的手机号已修改为 ${mask(newPhone)}。", now()))
            obj("phone" to newPhone, "maskedPhone" to mask(newPhone))
        },
        Route("POST", "api/profile/security/cancellation/check") { call, _ ->
            val a = signedIn(call)
            if (!call.body.optBoolean("acknowledged")) throw ApiError(400, "ACKNOWLEDGEMENT_REQUIRED", "请先阅读并确认注销须知。")
            val blockers = blockers(a)
            if (blockers.length() > 0) obj("eligible" to false, "blockers" to blockers)
            else obj("eligible" to true, "eligibilityToken" to grant(a, "eligibility"))
        },
        Route("POST", "api/profile/security/cancellation/submit") { call, _ ->
            val a = signedIn(call)
            if (!call.body.optBoolean("confirmed")) throw ApiError(400, "CONFIRMATION_REQUIRED", "请确认注销账户。")
            granted(call.text("eligibilityToken"), a, "eligibility")
            granted(call.text("verificationToken"), a, "cancel_account:verified")
            blockers(a).takeIf { it.length() > 0 }?.let {
                throw ApiError(409, "CANCELLATION_BLOCKED", "当前账户暂不能注销。", details = obj("blockers" to it))
            }
            accounts.remove(a.phone)
            endSessions(a)
            grants.values.removeAll { it.account === a }
            obj("status" to "completed")
        },
    )
}

fun maskAccount(account: String) = when {
    account.matches(PHONE) -> mask(account)
    '@' in account -> account.take(1) + "***" + account.substring(account.indexOf('@'))
    else -> account.take(2) + "****" + account.takeLast(2)
}

private val DOCUMENTS = listOf(
    "用户服务协议" to "欢迎使用巧购。你通过本应用分享商品链接并获得推广佣金。佣金以订单结算结果为准，提现需绑定本人收款账户。请勿以虚假交易等方式获取佣金，否则平台有权冻结相关收益。",
    "隐私政策" to "我们仅收集提供服务所必需的信息：手机号用于登录和安全验证，订单与收益信息用于结算与提现。未经你的同意，我们不会向第三方提供你的个人信息。你可以在“账户与安全”中修改手机号或注销账户。",
)
private val FAQ = listOf(
    "佣金什么时候可以提现？" to "订单确认收货并结算后，佣金计入可提现余额，单笔满¥10.00即可提现。",
    "为什么订单失效了？" to "买家退款、取消订单或订单不符合推广规则时，订单会失效且不产生佣金。",
    "提现多久到账？" to null,
)
private val INVITE_STEPS = listOf(
    "分享邀请码" to "把你的邀请码或邀请海报发给好友。",
    "好友注册" to "好友注册时填写你的邀请码。",
    "获得奖励" to "好友完成首单并结算后，奖励发放到你的账户。",
)
