/*
 * Sends JSON requests through one shared OkHttp client to a configured base URL, adds bearer
 * credentials from ApiSession, and turns each response into a JSONObject or an ApiException.
 * request builds the call and puts one timeout around all of its work. executeAuthenticated runs
 * the call, retrying a GET once on a transient connection error. When a session has expired,
 * renewSession posts the refresh token under the session's refresh lock and stores the new access
 * token. Only GET requests are replayed with the renewed token. The session generation taken at
 * the start is passed to ensureCurrent after each wait and before a result is returned.
 */
package com.seltarix.app.network

import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONException
import org.json.JSONObject

class HttpApiClient(
    private val baseUrl: HttpUrl?,
    private val session: ApiSession,
    private val requestTimeoutMillis: Long = RequestTimeoutMillis,
) : ApiClient {
    override suspend fun request(
        path: String,
        method: String,
        query: Map<String, String>,
        body: JSONObject?,
        authenticated: Boolean,
        headers: Map<String, String>,
    ): JSONObject {
        // A null baseUrl fails with status 0 before the session or the network is touched.
        val base = baseUrl ?: throw ApiException(0, "API_NOT_CONFIGURED", "尚未配置服务地址。")
        // This snapshot supplies the generation and credentials for the whole call, including the
        // retry and the token refresh.
        val requestSession = session.requestSession()
        val credentials = if (authenticated) {
            requestSession.credentials ?: throw loginRequired()
        } else {
            null
        }
        // Rejects empty, "." or ".." segments after one leading slash is stripped. For example,
        // "/api/x" passes, while "a//b", "/a/../b" and "" throw IllegalArgumentException.
        require(!path.removePrefix("/").split('/').any { it.isEmpty() || it == "." || it == ".." })
        val url = base.newBuilder()
            .addPathSegments(path.removePrefix("/"))
            .also { builder -> query.forEach { (key, value) -> builder.addQueryParameter(key, value) } }
            .build()
        // POST, PATCH, PUT and DELETE get an empty JSON body when no payload is given, because
        // OkHttp's method() rejects a null body for POST, PATCH and PUT.
        val encodedBody = when {
            body != null -> jsonBody(body.toString())
            method in listOf("POST", "PATCH", "PUT", "DELETE") -> jsonBody("")
            else -> null
        }
        // Caller headers can override Accept. When credentials exist, Authorization is set last,
        // so it replaces any caller-supplied value.
        val authenticatedRequest = Request.Builder()
            .url(url)
            .method(method, encodedBody)
            .header("Accept", "application/json")
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .apply {
                credentials?.let { header("Authorization", "Bearer ${it.token}") }
            }
            .build()
        // Retry delays and token refresh all share this one timeout. A null result from
        // withTimeoutOrNull becomes a reported SocketTimeoutException.
        return withTimeoutOrNull(requestTimeoutMillis) {
            try {
                executeAuthenticated(base, authenticatedRequest, requestSession, credentials)
            } catch (error: ApiException) {
                session.ensureCurrent(requestSession.generation)
                // Only an ApiException can invalidate the session. sessionFailure classifies the
                // error using whether the call was authenticated.
                val failure = error.sessionFailure(authenticated)
                if (failure != null) {
                    session.invalidate(requestSession.generation, failure)
                }
                reportPageLoadFailure(method, error)
                throw error
            } catch (error: Exception) {
                session.ensureCurrent(requestSession.generation)
                reportPageLoadFailure(method, error)
                throw error
            }
        }.also {
            session.ensureCurrent(requestSession.generation)
        } ?: SocketTimeoutException()
            .also { timeout -> reportPageLoadFailure(method, timeout) }
            .let { timeout -> throw timeout }
    }

    private suspend fun executeAuthenticated(
        base: HttpUrl,
        request: Request,
        scope: ApiSession.RequestSession,
        credentials: SessionCredentials?,
    ): JSONObject {
        // The return inside try leaves on success. Only an ApiException falls through as a value,
        // and IOExceptions propagate unchanged.
        val unauthorized = try {
            return executeWithConnectionRetry(request, scope.generation)
        } catch (error: ApiException) {
            error
        }
        session.ensureCurrent(scope.generation)
        // Renewal is tried only for credentialed calls whose failure classifies as Expired. Every
        // other error is rethrown as it was.
        if (credentials == null || unauthorized.sessionFailure(true) != SessionFailure.Expired) {
            throw unauthorized
        }
        val refreshedCredentials = renewSession(
            base,
            scope,
            credentials,
            unauthorized,
        )
        // The session is still renewed for non-GET requests, but they are not replayed, since the
        // first attempt may already have changed server state. The caller gets a 409 instead.
        if (request.method != "GET") {
            throw ApiException(
                409,
                "SESSION_REFRESHED_RETRY_REQUIRED",
                "登录已续期，请确认信息后重新提交。",
            )
        }
        session.ensureCurrent(scope.generation)
        val retry = request.newBuilder()
            .header("Authorization", "Bearer ${refreshedCredentials.token}")
            .build()
        // The replay uses plain execute, so it gets neither a connection retry nor a second
        // renewal.
        return execute(retry)
    }

    /**
     * Makes one extra attempt after 250 ms, for GET only, and only when isTransientConnectionError
     * accepts the IOException.
     */
    private suspend fun executeWithConnectionRetry(request: Request, generation: Long): JSONObject {
        return try {
            execute(request)
        } catch (error: IOException) {
            if (request.method != "GET" || !isTransientConnectionError(error)) throw error
            delay(ConnectionRetryDelayMillis)
            session.ensureCurrent(generation)
            execute(request)
        }
    }

    private suspend fun renewSession(
        base: HttpUrl,
        scope: ApiSession.RequestSession,
        credentials: SessionCredentials,
        unauthorized: ApiException,
    ): SessionCredentials {
        // Without a refresh token, the original unauthorized error is rethrown.
        val renewalCredential = credentials.refreshToken ?: throw unauthorized
        // Concurrent renewals run one at a time under the lock. If the session no longer holds
        // this refresh token, the call gives up. If its access token differs from the one that
        // failed, another caller has already renewed, and current is reused without a network
        // call.
        return session.refreshLock.withLock {
            session.ensureCurrent(scope.generation)
            val current = session.current() ?: throw unauthorized
            if (current.refreshToken != renewalCredential) {
                throw unauthorized
            }
            if (current.token != credentials.token) {
                return@withLock current
            }
            // A failure already recorded on this scope's refreshAttempt is rethrown instead of
            // posting the refresh token again.
            scope.refreshAttempt.failure?.let { failure -> throw failure }
            val refresh = Request.Builder()
                .url(base.newBuilder().addPathSegments("api/auth/refresh").build())
                .header("Accept", "application/json")
                .post(jsonBody(JSONObject().put("refreshToken", renewalCredential).toString()))
                .build()
            try {
                val response = execute(refresh)
                // token and phone must both be non-blank strings. A missing one is thrown as a
                // JSONException and recorded by failRefresh like any other error.
                val accessToken = response.opt("token") as? String
                if (accessToken.isNullOrBlank()) {
                    throw JSONException("刷新响应缺少访问令牌")
                }
                val phone = response.opt("phone") as? String
                if (phone.isNullOrBlank()) {
                    throw JSONException("刷新响应缺少手机号")
                }
                // A null from replaceAccessIfCurrent maps to the original unauthorized error. A
                // non-null result becomes the value of the lock block.
                session.replaceAccessIfCurrent(
                    scope,
                    current,
                    accessToken,
                    phone,
                ) ?: throw unauthorized
            } catch (error: Exception) {
                // 取消不记为刷新失败。
                if (error !is CancellationException) {
                    session.failRefresh(scope.refreshAttempt, error)
                }
                throw error
            }
        }
    }

    private suspend fun execute(request: Request): JSONObject = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the in-flight OkHttp call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response even when readJson throws. Parse errors and
                    // ApiExceptions reach the caller through resumeWithException.
                    val result = response.use { it.readJson() }
                    continuation.resume(result)
                } catch (error: Exception) {
                    continuation.resumeWithException(error)
                }
            }
        })
    }

    private fun Response.readJson(): JSONObject {
        // A 204 yields an empty object without reading the body.
        if (code == 204) return JSONObject()
        val source = body?.source()
        // request(n) returns true only once n bytes are buffered. Asking for one byte past the
        // limit therefore detects bodies over 1,048,576 bytes without reading them whole, while a
        // body of exactly 1,048,576 bytes is accepted.
        if (source?.request(MaxResponseBytes + 1) == true) {
            throw ApiException(code, "RESPONSE_TOO_LARGE", "服务响应过大，请稍后重试。")
        }
        val text = source?.readUtf8().orEmpty()
        // On 2xx, an empty or non-JSON body throws JSONException; JSONObject("") throws, for
        // example.
        if (isSuccessful) return JSONObject(text)
        val error = try {
            JSONObject(text).optJSONObject("error")
        } catch (e: JSONException) {
            null
        }
        val fallback = if (code == 401) {
            loginRequired().message
        } else {
            "服务请求失败（HTTP $code），请重试。"
        }
        // For example, a 503 with body "oops" gives code HTTP_ERROR and the generic HTTP 503
        // message. A 401 without an error object gets the loginRequired message.
        val errorCode = error?.optString("code").orEmpty().ifBlank { "HTTP_ERROR" }
        val message = error?.optString("message").orEmpty().ifBlank { fallback }
        // Only the non-negative integer-seconds form of Retry-After is kept. A date form or a
        // negative value becomes null.
        val retryAfter = header("Retry-After")?.toIntOrNull()?.takeIf { it >= 0 }
        val issues = error?.optJSONObject("details")
        throw ApiException(code, errorCode, message, retryAfter, issues)
    }

    private companion object {
        const val RequestTimeoutMillis = 15_000L
        const val ConnectionRetryDelayMillis = 250L
        const val MaxResponseBytes = 1_048_576L
        val JsonType = "application/json; charset=utf-8".toMediaType()

        /** 沿原因链查找套接字、超时、域名解析或 EOF 错误；只穿过普通 IOException 包装。 */
        fun isTransientConnectionError(error: IOException): Boolean {
            var current: Throwable? = error
            while (current != null) {
                if (
                    current is SocketException ||
                    current is SocketTimeoutException ||
                    current is UnknownHostException ||
                    current is EOFException
                ) return true
                // For example, IOException(cause = SocketTimeoutException) returns true.
                // IOException(cause = IllegalStateException) returns false, and so does any
                // IOException subclass not listed above.
                if (current !is IOException || current::class.java != IOException::class.java) return false
                current = current.cause
            }
            return false
        }

        /**
         * Shared by every instance, with a 5 s connect timeout. Redirects are not followed, so a
         * 3xx reaches readJson as an unsuccessful response and becomes an ApiException.
         */
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .followRedirects(false)
            // GET 的单次瞬时失败由调用层发起新的短间隔请求重试，避免重发已经写入服务端的状态更改。
            .retryOnConnectionFailure(false)
            .build()

        fun loginRequired() = ApiException(401, "AUTH_REQUIRED", "请先登录。")

        /**
         * Delegates content type, length and writing to the UTF-8 payload, but declares the body
         * one-shot so OkHttp treats it as transmittable at most once.
         */
        fun jsonBody(text: String): RequestBody = text.toRequestBody(JsonType).let { payload ->
            object : RequestBody() {
                override fun contentType(): MediaType? = payload.contentType()
                override fun contentLength(): Long = payload.contentLength()
                override fun writeTo(sink: BufferedSink) = payload.writeTo(sink)
                override fun isOneShot(): Boolean = true
            }
        }
    }
}
