/*
 * Builds the profile screen's models from server JSON and merges fetched about details with local
 * defaults. Each reader is an extension on JSONObject. Required fields use get calls, which throw
 * JSONException when a key is missing or has the wrong type. Optional fields go through
 * nullableLong and nullableString, which return Kotlin null both for an explicit JSON null and for
 * a missing key. Array fields go through objects, which runs a reader with each element as
 * receiver, so single readers like readWithdrawal and readArticles are reused for lists.
 */
package com.seltarix.app.ui.profile

import com.seltarix.app.UserGender
import org.json.JSONObject

fun aboutDetailsForDisplay(
    localName: String,
    online: AboutDetails?
): AboutDetails {
    // Local bodies are empty, so an article only gets text when the online list has the same
    // title. With local [A, B] and online [B', C], the result is [A, B', C], with new titles after
    // the local ones.
    val localArticles = listOf(
        ProfileArticle("用户服务协议", ""),
        ProfileArticle("隐私政策", "")
    )
    return AboutDetails(
        name = online?.name ?: localName,
        tagline = online?.tagline ?: "分享好物，轻松赚佣金",
        // Online documents replace local ones with the same title, keeping the local order.
        documents = (localArticles + online?.documents.orEmpty())
            .associateBy { it.title }
            .values
            .toList()
    )
}

fun JSONObject.readMember(): MemberDetails {
    // When the earnings object is absent, every earnings field becomes null rather than failing
    // the whole member.
    val earnings = optJSONObject("earnings")
    return MemberDetails(
        userId = getString("userId"),
        maskedPhone = getString("maskedPhone"),
        nickname = getString("nickname"),
        avatar = optString("avatar"),
        gender = UserGender.fromApi(optString("gender")),
        earnings = MemberEarnings(
            totalIncomeFen = earnings?.nullableLong("totalIncomeFen"),
            availableFen = earnings?.nullableLong("availableFen"),
            todayIncomeFen = earnings?.nullableLong("todayIncomeFen"),
            monthOrders = earnings?.takeIf { !it.isNull("monthOrders") }?.getInt("monthOrders")
        )
    )
}

fun JSONObject.readNotificationEnabled(): Boolean =
    getBoolean("notificationEnabled")

/**
 * Actions come out in enum declaration order, not server order. Unknown labels are dropped and
 * repeated labels collapse to one entry.
 */
fun JSONObject.readSecurity(): MemberSecurity {
    val actions = getJSONArray("actions")
    val available = List(actions.length()) { index -> actions.getString(index) }
    return MemberSecurity(
        maskedPhone = getString("maskedPhone"),
        actions = MemberSecurityAction.entries.filter { it.label in available },
        actionMessage = nullableString("actionMessage").orEmpty()
    )
}

/**
 * Only minimumWithdrawalFen is required; the three balances may be null or absent.
 */
internal fun JSONObject.readWallet(): WalletSummary = WalletSummary(
    totalIncomeFen = nullableLong("totalIncomeFen"),
    pendingIncomeFen = nullableLong("pendingIncomeFen"),
    availableFen = nullableLong("availableFen"),
    minimumWithdrawalFen = getLong("minimumWithdrawalFen")
)

/**
 * The summary is read from the same object as the records, so both sets of fields sit at the top
 * level.
 */
internal fun JSONObject.readIncome(): WalletIncome =
    WalletIncome(
        summary = readWallet(),
        records = objects("records") {
            IncomeRecord(
                title = getString("title"),
                image = getString("image"),
                amountFen = getLong("amountFen"),
                timeLabel = getString("timeLabel")
            )
        }
    )

fun JSONObject.readAccounts(): PayoutAccounts {
    // valueOf throws IllegalArgumentException for a name that matches no PayoutMethod.
    val selectedMethod = PayoutMethod.valueOf(getString("payoutMethod"))
    val accounts = objects("accounts") {
        PayoutAccount(
            method = PayoutMethod.valueOf(getString("method")),
            label = getString("label"),
            bound = getBoolean("bound"),
            maskedAccount = if (isNull("maskedAccount")) null else getString("maskedAccount"),
            id = nullableString("id"),
            version = nullableLong("version")
        )
    }
    // Guarantees callers can always find an account for the selected method; otherwise this throws
    // IllegalArgumentException.
    require(accounts.any { it.method == selectedMethod })
    return PayoutAccounts(selectedMethod, accounts)
}

fun JSONObject.readWithdrawal(): WithdrawalRecord = WithdrawalRecord(
    id = getString("id"),
    amountFen = getLong("amountFen"),
    status = WithdrawalStatus.valueOf(getString("status")),
    timeLabel = getString("timeLabel"),
    method = PayoutMethod.entries.firstOrNull {
        // An unknown, null or missing method yields null instead of throwing, unlike status.
        it.name == nullableString("method")
    },
    maskedAccount = nullableString("maskedAccount"),
    completedTimeLabel = nullableString("completedTimeLabel")
)

fun JSONObject.readWithdrawals(): List<WithdrawalRecord> =
    objects("records") { readWithdrawal() }

/**
 * Only steps is required; code, shareText and rules fall back to empty strings.
 */
fun JSONObject.readInvite(): InviteDetails = InviteDetails(
    code = nullableString("code").orEmpty(),
    shareText = nullableString("shareText").orEmpty(),
    steps = objects("steps") {
        InviteStep(getString("title"), getString("description"))
    },
    rules = nullableString("rules").orEmpty()
)

/**
 * Total and effective are taken from the server as given, not counted from records.
 */
fun JSONObject.readInvitations() = InvitationHistory(
    total = getInt("total"),
    effective = getInt("effective"),
    records = objects("records") {
        InvitationRecord(
            nickname = getString("nickname"),
            timeLabel = getString("timeLabel"),
            effective = getBoolean("effective")
        )
    }
)

internal fun JSONObject.readRewards(): RewardHistory = RewardHistory(
    totalFen = getLong("totalFen"),
    pendingFen = getLong("pendingFen"),
    paidFen = getLong("paidFen"),
    records = objects("records") {
        RewardRecord(
            amountFen = getLong("amountFen"),
            timeLabel = getString("timeLabel")
        )
    }
)

fun JSONObject.readMessages() = objects("messages") {
    ProfileMessage(
        title = getString("title"),
        detail = getString("detail"),
        timeLabel = getString("timeLabel")
    )
}

internal fun JSONObject.readSupport() = SupportDetails(
    title = getString("title"),
    hours = nullableString("hours").orEmpty(),
    message = getString("message"),
    faq = readArticles(this, "faq")
)

fun JSONObject.readAbout() = AboutDetails(
    name = getString("name"),
    tagline = getString("tagline"),
    documents = readArticles(this, "documents")
)

/**
 * Shared by support FAQ and about documents; a null or missing body becomes empty.
 */
private fun readArticles(json: JSONObject, field: String): List<ProfileArticle> =
    json.objects(field) {
        ProfileArticle(
            title = getString("title"),
            body = nullableString("body").orEmpty()
        )
    }

private fun JSONObject.nullableLong(name: String): Long? =
    if (isNull(name)) null else getLong(name)

private fun JSONObject.nullableString(name: String): String? =
    if (isNull(name)) null else getString(name)

/**
 * Keeps array order; an empty array gives an empty list, and a non-object element throws.
 */
private fun <T> JSONObject.objects(
    field: String,
    read: JSONObject.() -> T
): List<T> {
    val array = getJSONArray(field)
    return List(array.length()) { index -> array.getJSONObject(index).read() }
}
