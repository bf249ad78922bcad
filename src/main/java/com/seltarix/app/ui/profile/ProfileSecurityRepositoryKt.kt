@file:JvmName("ProfileSecurityRepositoryKt")

package com.seltarix.app.ui.profile

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.text.Regex

val SecurityPhonePattern = Regex("1[3-9][0-9]{9}")

fun JSONObject.readCancellationBlockers(): List<AccountCancellationBlocker> {
    val blockers = getJSONArray("blockers")
    // An ineligible answer with an empty blocker list is malformed, not a silent pass.
    if (blockers.length() == 0) throw JSONException("注销阻塞信息缺失")
    return List(blockers.length()) {
        val blocker = blockers.getJSONObject(it)
        AccountCancellationBlocker(blocker.securityText("type"), blocker.securityText("title"), blocker.securityText("message"))
    }
}
/**
 * Missing, non-string, empty or whitespace-only values all throw, so callers never get a blank
 * token.
 */
internal fun JSONObject.securityText(key: String): String = (opt(key) as? String)?.takeIf(String::isNotBlank) ?: throw JSONException("账户安全响应字段无效")
