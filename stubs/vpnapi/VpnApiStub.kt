/*
 * Stand-in for the VPN API server, which cannot be had here: a small HTTP server on 127.0.0.1
 * with just the calls ApiClient makes under /api/v1/. Accounts and countries come from a data file
 * (vpn-api-data.json beside this file); tokens and devices live in memory. Every answer is worked
 * out from the request and that data, and errors come back as a non-2xx status with
 * {error, reason}. Requests are served one at a time, on the server's own thread.
 */
package vpnapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class VpnApiStub(dataFile: File) {
    private class ApiError(val status: Int, val reason: String, message: String) : Exception(message)

    private class Device(val id: Long, val publicKey: String, val name: String, val address: String)

    private val data = JSONObject(dataFile.readText())
    private val accounts = data.getJSONArray("accounts").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private val countries = data.getJSONArray("countries").let { a -> List(a.length()) { a.getJSONObject(it) } }

    /** Token -> the account's access code. */
    private val tokens = mutableMapOf<String, String>()
    /** Access code -> that account's devices. */
    private val devices = mutableMapOf<String, MutableList<Device>>()
    private var nextDeviceId = 1L
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Where the app finds it, e.g. http://127.0.0.1:40123. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): VpnApiStub = apply {
        server.createContext("/api/v1/", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange.requestMethod, exchange.requestURI.path.removePrefix("/api/v1/"), exchange)
        } catch (e: ApiError) {
            e.status to JSONObject().put("error", e.message).put("reason", e.reason)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "Bad request: ${e.message}").put("reason", "bad_request")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, exchange: HttpExchange): JSONObject {
        val body by lazy { exchange.requestBody.bufferedReader().readText().ifBlank { "{}" }.let(::JSONObject) }
        if (method == "POST" && path == "auth") return auth(body.getString("code"))
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val code = tokens[token] ?: throw ApiError(401, "auth", "Session expired")
        val account = accounts.first { it.getString("code") == code }
        val own = devices.getOrPut(code) { mutableListOf() }
        return when {
            method == "GET" && path == "me" -> me(account, own)
            method == "GET" && path == "servers" -> JSONObject().put("countries", JSONArray(countries.map { c ->
                JSONObject().put("code", c.getString("code")).put("name", c.getString("name"))
                    .put("available", c.getBoolean("available")).put("allowed", inPlan(account, c.getString("code")))
            }))
            method == "POST" && path == "connect" -> connect(account, own, body)
            method == "DELETE" && path.startsWith("devices/") -> {
                val id = path.removePrefix("devices/").toLong()
                if (!own.removeIf { it.id == id }) throw ApiError(404, "not_found", "No such device")
                JSONObject()
            }
            method == "POST" && path == "logout" -> {
                tokens.remove(token)
                JSONObject()
            }
            else -> throw ApiError(404, "not_found", "No such call")
        }
    }

    private fun auth(code: String): JSONObject {
        val account = accounts.firstOrNull { it.getString("code") == code }
            ?: throw ApiError(403, "bad_code", "Wrong access code")
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = account.getString("code")
        return JSONObject().put("token", token).put("user", JSONObject().put("name", account.getString("name")))
    }

    private fun me(account: JSONObject, own: List<Device>): JSONObject {
        val denied = accessDenied(account)
        val json = JSONObject()
            .put("user", JSONObject().put("name", account.getString("name")))
            .put("access", JSONObject().put("allowed", denied == null).put("reason", denied?.reason ?: "").put("message", denied?.message ?: ""))
            .put("devices", JSONArray(own.map { JSONObject().put("id", it.id).put("name", it.name).put("address", it.address) }))
        if (!account.isNull("plan")) {
            json.put("subscription", JSONObject()
                .put("plan_name", account.getString("plan"))
                .put("ends_at", account.getLong("ends_at"))
                .put("quota_bytes", account.getLong("quota_bytes"))
                .put("used_bytes", account.getLong("used_bytes"))
                .put("max_devices", account.getInt("max_devices")))
        }
        return json
    }

    /** Why the account may not connect now, or null when it may. */
    private fun accessDenied(account: JSONObject): ApiError? = when {
        account.isNull("plan") -> ApiError(403, "no_subscription", "No active subscription")
        account.getLong("ends_at") <= System.currentTimeMillis() -> ApiError(403, "expired", "Subscription expired")
        account.getLong("used_bytes") >= account.getLong("quota_bytes") -> ApiError(403, "quota", "Traffic quota used up")
        else -> null
    }

    private fun inPlan(account: JSONObject, country: String): Boolean =
        account.optJSONArray("countries")?.let { a -> (0 until a.length()).any { a.getString(it) == country } } == true

    private fun connect(account: JSONObject, own: MutableList<Device>, body: JSONObject): JSONObject {
        accessDenied(account)?.let { throw it }
        val country = countries.firstOrNull { it.getString("code") == body.getString("country") && it.getBoolean("available") }
            ?: throw ApiError(404, "no_server", "No server in that country")
        if (!inPlan(account, country.getString("code"))) throw ApiError(403, "country", "Country not in plan")
        val key = body.getString("public_key")
        val device = own.firstOrNull { it.publicKey == key } ?: run {
            if (own.size >= account.getInt("max_devices")) throw ApiError(403, "device_limit", "Device limit reached")
            Device(nextDeviceId++, key, body.optString("device_name"), freeAddress()).also { own += it }
        }
        val server = JSONObject()
            .put("dns", data.getString("dns"))
            .put("mtu", data.getInt("mtu"))
            .put("public_key", country.getString("public_key"))
            .put("endpoint", country.getString("endpoint"))
        country.optJSONObject("obfuscation")?.let { server.put("obfuscation", it) }
        return JSONObject().put("device", JSONObject().put("id", device.id).put("address", device.address)).put("server", server)
    }

    /** The lowest 10.x.y.z/32 address, from 10.0.0.2, that no device holds. */
    private fun freeAddress(): String {
        val used = devices.values.flatten().map { it.address }.toSet()
        return generateSequence(2) { it + 1 }
            .map { "10.${it shr 16 and 255}.${it shr 8 and 255}.${it and 255}/32" }
            .first { it !in used }
    }
}
