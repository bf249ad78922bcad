// Stand-in for the app's backend (not the real service): an HTTP server on 127.0.0.1 that keeps
// accounts, sessions, SMS codes, orders, wallets and security flows in memory and answers every
// endpoint of the app's API from that state. No SMS is sent: each code is printed on the console
// (delivery "log") and tests read it with lastCode(phone).
//
// Alone: `mvn -B -q test-compile exec:java@stand-in` (port: -Dseltarix.stub.port=8080 or env
// SELTARIX_STUB_PORT). In tests: `StandInBackend(port = 0).start()` and its hooks below.
package com.seltarix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ApiError(val status: Int, val code: String, message: String, val retryAfter: Long? = null, val details: JSONObject? = null) :
    Exception(message)

/** One request: its path segments, query, JSON body and headers. */
class Call(val method: String, val path: List<String>, val query: Map<String, String>, val body: JSONObject, private val exchange: HttpExchange) {
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun text(name: String): String = if (body.isNull(name)) "" else body.opt(name).toString().trim()
}

class StandInBackend(private val port: Int = 0, private val host: String = "127.0.0.1") {
    class Tokens(val token: String, val refreshToken: String, val phone: String)

    internal class Session(var account: Account, var access: String, var accessUntil: Long, val refresh: String, val refreshUntil: Long) {
        var state = "ACTIVE" // ACTIVE, REPLACED, REVOKED
    }

    internal class Code(val code: String, val until: Long, var attempts: Int = 0)

    private class Failure(val method: String?, val path: String, val status: Int, val code: String, val message: String, var times: Int)

    // ---- settings a test may change ----
    @Volatile var inviteEnabled = true
    @Volatile var resendSeconds = 60L
    @Volatile var codeTtlSeconds = 300L
    @Volatile var accessTtlSeconds = 1_800L
    @Volatile var refreshTtlSeconds = 30L * 24 * 3_600
    /** A new withdrawal stays PROCESSING this long, then completes. */
    @Volatile var withdrawalSeconds = 120L
    val minimumWithdrawalFen = 1_000L

    internal val lock = Any()
    internal val accounts = mutableMapOf<String, Account>()          // by phone
    internal val sessions = mutableListOf<Session>()
    internal val loginCodes = mutableMapOf<String, Code>()          // by phone
    internal val lastSent = mutableMapOf<String, Long>()            // by phone or userId + purpose
    internal val registrations = mutableMapOf<String, Pair<String, Long>>() // token -> phone, until
    private val sentCodes = mutableMapOf<String, String>()
    private val failures = mutableListOf<Failure>()
    private val log = mutableListOf<String>()
    private val random = SecureRandom()
    private var sequence = 1000
    private var server: HttpServer? = null
    private val pool = Executors.newFixedThreadPool(4) { Thread(it, "stand-in").apply { isDaemon = true } }
    private val routes = routes()

    val actualPort: Int get() = server?.address?.port ?: port
    val baseUrl: String get() = "http://$host:$actualPort/"

    fun start(): StandInBackend {
        server = HttpServer.create(InetSocketAddress(host, port), 0).apply {
            executor = pool
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        println("[stand-in] backend listening on $baseUrl")
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
        pool.shutdownNow()
    }

    // ---- hooks for tests ----
    /** The last SMS code sent to [phone] (sign-in or security), or null. */
    fun lastCode(phone: String): String? = synchronized(lock) { sentCodes[phone] }

    /** Creates (and seeds) the account if needed and a signed-in session, replacing older ones. */
    fun signIn(phone: String): Tokens = synchronized(lock) {
        openSession(accounts[phone] ?: createAccount(phone, null, "unknown"))
    }

    fun account(phone: String): Account? = synchronized(lock) { accounts[phone] }

    /** Every access token issued so far expires now (refresh tokens stay valid). */
    fun expireAccessTokens() = synchronized(lock) { sessions.forEach { it.accessUntil = 0 } }

    /** Completes every withdrawal still processing. */
    fun settleWithdrawals() = synchronized(lock) { accounts.values.forEach { settle(it, force = true) } }

    /**
     * Makes requests to [path] (e.g. "/api/orders/center"; any method unless [method] is given)
     * fail with [status] and the error [code]/[message], [times] times (negative: until cleared).
     */
    fun failPath(path: String, status: Int, code: String, message: String = "服务暂时不可用，请稍后重试。", method: String? = null, times: Int = -1) =
        synchronized(lock) { failures += Failure(method, path.trim('/'), status, code, message, times) }

    fun clearFailures() = synchronized(lock) { failures.clear() }

    /** Every request received so far, as "METHOD path" (e.g. "GET api/features"), oldest first. */
    fun requests(): List<String> = synchronized(lock) { log.toList() }

    // ---- state helpers used by the routes ----
    internal fun now(): LocalDateTime = LocalDateTime.now()
    internal fun millis() = System.currentTimeMillis()
    internal fun nextId(prefix: String) = prefix + (++sequence)
    internal fun token(bytes: Int = 18) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** A new random code for [phone]; [key] starts its resend wait. */
    internal fun newCode(phone: String, purpose: String, key: String = phone): Code {
        checkResend(key)
        lastSent[key] = millis()
        val code = Code("%06d".format(random.nextInt(1_000_000)), millis() + codeTtlSeconds * 1000)
        sentCodes[phone] = code.code
        println("[stand-in] SMS code for $phone ($purpose): ${code.code}")
        return code
    }

    /** 429 SMS_RESEND_TOO_SOON while the last code for [key] was sent less than resendSeconds ago. */
    internal fun checkResend(key: String) {
        val wait = lastSent[key]?.let { (it + resendSeconds * 1000 - millis() + 999) / 1000 } ?: 0
        if (wait > 0) throw ApiError(429, "SMS_RESEND_TOO_SOON", "验证码发送过于频繁，请${wait}秒后重试。", retryAfter = wait)
    }

    /** Checks [input] against [code]; wrong five times or expired drops it ([drop]). */
    internal fun checkCode(code: Code?, input: String, expiredCode: String, drop: () -> Unit) {
        if (!input.matches(Regex("\\d{6}"))) throw ApiError(400, "INVALID_SMS_CODE", "请输入6位数字验证码。")
        code ?: throw ApiError(400, expiredCode, "验证码已失效，请重新获取。")
        if (code.until < millis()) { drop(); throw ApiError(400, expiredCode, "验证码已过期，请重新获取。") }
        if (code.code != input) {
            if (++code.attempts >= 5) drop()
            throw ApiError(400, "INCORRECT_SMS_CODE", "验证码错误，请重新输入。")
        }
        drop()
    }

    internal fun createAccount(phone: String, nickname: String?, gender: String): Account {
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        val account = Account(phone, "U" + (10_000_000 + random.nextInt(90_000_000)), nickname ?: "用户${phone.takeLast(4)}", gender, code)
        seed(account, now())
        accounts[phone] = account
        return account
    }

    /** A new session for [account]; its other live sessions become SESSION_REPLACED. */
    internal fun openSession(account: Account): Tokens {
        sessions.filter { it.account === account && it.state == "ACTIVE" }.forEach { it.state = "REPLACED" }
        val session = Session(account, token(), millis() + accessTtlSeconds * 1000, token(), millis() + refreshTtlSeconds * 1000)
        sessions += session
        return Tokens(session.access, session.refresh, account.phone)
    }

    internal fun bearer(call: Call) = call.header("Authorization")?.removePrefix("Bearer ")?.trim()

    /** The signed-in account of [call], or the 401 the app expects. */
    internal fun signedIn(call: Call): Account {
        val token = bearer(call) ?: throw ApiError(401, "AUTH_REQUIRED", "请先登录。")
        val session = sessions.firstOrNull { it.access == token } ?: throw ApiError(401, "AUTH_REQUIRED", "请先登录。")
        when {
            session.state == "REPLACED" -> throw ApiError(401, "SESSION_REPLACED", "账号已在其他设备登录，请重新登录。")
            session.state != "ACTIVE" -> throw ApiError(401, "AUTH_REQUIRED", "请先登录。")
            session.accessUntil < millis() -> throw ApiError(401, "SESSION_EXPIRED", "登录已过期，请重新登录。")
        }
        settle(session.account)
        return session.account
    }

    internal fun endSessions(account: Account) = sessions.filter { it.account === account }.forEach { it.state = "REVOKED" }

    internal fun settle(account: Account, force: Boolean = false) {
        val due = now().minusSeconds(withdrawalSeconds)
        account.withdrawals.filter { it.status == "PROCESSING" && (force || it.at.isBefore(due)) }.forEach {
            it.status = "COMPLETED"; it.completedAt = now()
            account.messages.add(0, Message("提现已到账", "${fen(it.amountFen)} 已转入${account.payout(it.method)?.label}（${it.masked}）。", now()))
        }
    }

    // ---- HTTP ----
    private fun handle(exchange: HttpExchange) {
        val (status, json, retryAfter) = try {
            val segments = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse {
                throw ApiError(400, "INVALID_REQUEST", "请求格式有误。")
            }
            val call = Call(exchange.requestMethod, segments, query, body, exchange)
            synchronized(lock) {
                val path = segments.joinToString("/")
                log += "${call.method} $path"
                failures.firstOrNull { it.path == path && (it.method == null || it.method == call.method) }?.let {
                    if (it.times > 0 && --it.times == 0) failures.remove(it)
                    throw ApiError(it.status, it.code, it.message)
                }
                val route = routes.firstOrNull { it.matches(call) } ?: throw ApiError(404, "NOT_FOUND", "接口不存在。")
                Triple(200, route.handler(call, route.params(call)), null)
            }
        } catch (error: ApiError) {
            val detail = JSONObject().put("code", error.code).put("message", error.message)
            error.details?.let { detail.put("details", it) }
            Triple(error.status, JSONObject().put("error", detail), error.retryAfter)
        } catch (error: Exception) {
            error.printStackTrace()
            Triple(500, JSONObject().put("error", JSONObject().put("code", "SERVICE_UNAVAILABLE").put("message", "服务异常，请稍后重试。")), null)
        }
        retryAfter?.let { exchange.responseHeaders.set("Retry-After", it.toString()) }
        if (json == null) {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** A route like "GET api/orders/{}": `{}` segments are handed to the handler as params. */
class Route(val method: String, pattern: String, val handler: (Call, List<String>) -> JSONObject?) {
    private val parts = pattern.split('/')
    fun matches(call: Call) = call.method == method && call.path.size == parts.size &&
        parts.indices.all { parts[it] == "{}" || parts[it] == call.path[it] }
    fun params(call: Call) = parts.indices.filter { parts[it] == "{}" }.map { call.path[it] }
}

fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> if (v != null) put(k, v) } }
fun <T> array(items: Iterable<T>, map: (T) -> Any) = JSONArray().apply { items.forEach { put(map(it)) } }

/** `mvn -B -q test-compile exec:java@stand-in`: runs the stand-in until the process is stopped. */
fun main() {
    val port = (System.getProperty("seltarix.stub.port") ?: System.getenv("SELTARIX_STUB_PORT") ?: "8080").toInt()
    val backend = StandInBackend(port).start()
    println("[stand-in] point the app at ${backend.baseUrl} (debug screen address, or SharedPreferences seltarix_api/api_base_url)")
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    CountDownLatch(1).await()
}
