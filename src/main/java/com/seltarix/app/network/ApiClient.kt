/*
 * Declares the JSON request contract and maps failures to session outcomes and to Chinese user
 * messages.
 */
package com.seltarix.app.network

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

interface ApiClient {
    suspend fun request(
        path: String,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
        authenticated: Boolean = false,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject
}

/**
 * Session codes end a session only for authenticated requests, and a generic HTTP_ERROR counts as
 * expiry only with status 401; disabled or restricted accounts apply either way.
 */
internal fun ApiException.sessionFailure(authenticated: Boolean): SessionFailure? = when (code) {
    "SESSION_REPLACED" -> SessionFailure.Replaced.takeIf { authenticated }
    "HTTP_ERROR" -> SessionFailure.Expired.takeIf { authenticated && status == 401 }
    "AUTH_REQUIRED", "SESSION_EXPIRED" -> SessionFailure.Expired.takeIf { authenticated }
    "ACCOUNT_DISABLED", "ACCOUNT_RESTRICTED" -> SessionFailure.AccountDisabled
    else -> null
}

fun apiErrorMessage(error: Throwable): String =
    if (error is CancellationException) throw error else when (error) {
        is ApiException -> error.message
        is SocketTimeoutException -> "连接服务超时，请重试。"
        is SSLException -> "无法验证服务的 HTTPS 证书。"
        is JSONException, is IllegalArgumentException -> "服务返回的数据格式有误。"
        is IOException -> "无法连接到服务，请检查网络后重试。"
        else -> "请求失败，请重试。"
    }

/**
 * JvmName avoids a JVM signature clash with the top-level function, which has the same parameter
 * list.
 */
@JvmName("throwableApiErrorMessage")
fun Throwable.apiErrorMessage(): String = apiErrorMessage(this)
