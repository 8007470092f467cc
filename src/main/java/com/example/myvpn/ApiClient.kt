/*
 * Wraps a JSON-over-HTTP API for sign-in, account info, server lists, connecting and device
 * removal. Every call goes through request, which builds the versioned URL, adds the bearer token
 * from tokenProvider, and turns HTTP errors, unreadable bodies and I/O failures into ApiException.
 * The parsers run inside parsing, so a missing or mistyped field becomes a bad_response
 * ApiException. me and servers pass the raw JSON to onRaw, and cachedMe and cachedServers read
 * that text back later without a network call.
 */
package com.example.myvpn

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Minimal REST client; blocking HttpURLConnection calls run on Dispatchers.IO.
 */
class ApiClient(private val baseUrl: String, private val tokenProvider: () -> String?) {

    /**
     * Sent without a token; a missing user name becomes an empty string.
     */
    suspend fun auth(code: String): AuthResult = parsing {
        val response = request("POST", "auth", JSONObject().put("code", code), authorized = false)
        AuthResult(
            token = response.getString("token"),
            userName = response.getJSONObject("user").optString("name"),
        )
    }

    /**
     * onRaw runs only after parseMe succeeds, so text saved for cachedMe has already parsed once.
     */
    suspend fun me(onRaw: (String) -> Unit = {}): MeInfo {
        val json = request("GET", "me")
        return parseMe(json).also { onRaw(json.toString()) }
    }

    suspend fun servers(onRaw: (String) -> Unit = {}): List<CountryItem> {
        val json = request("GET", "servers")
        return parseServers(json).also { onRaw(json.toString()) }
    }

    /** Parses a stored /me response; null if absent or unreadable. */
    fun cachedMe(text: String?): MeInfo? =
        text?.let { runCatching { parseMe(JSONObject(it)) }.getOrNull() }

    /**
     * runCatching also catches the ApiException from parseServers, so corrupt cached text gives
     * null instead of throwing.
     */
    fun cachedServers(text: String?): List<CountryItem>? =
        text?.let { runCatching { parseServers(JSONObject(it)) }.getOrNull() }

    /**
     * A missing devices array counts as zero, and empty reason or message strings become null.
     */
    private fun parseMe(json: JSONObject) = parsing {
        val access = json.getJSONObject("access")
        MeInfo(
            userName = json.getJSONObject("user").optString("name"),
            access = AccessInfo(
                allowed = access.getBoolean("allowed"),
                reason = access.optString("reason").takeIf { it.isNotEmpty() },
                message = access.optString("message").takeIf { it.isNotEmpty() },
            ),
            subscription = parseSubscription(json.optJSONObject("subscription")),
            deviceCount = json.optJSONArray("devices")?.length() ?: 0,
        )
    }

    /**
     * Missing available or allowed flags read as false, but a missing code or name fails the whole
     * list.
     */
    private fun parseServers(json: JSONObject): List<CountryItem> = parsing {
        val countries = json.getJSONArray("countries")
        List(countries.length()) { i ->
            val country = countries.getJSONObject(i)
            CountryItem(
                code = country.getString("code"),
                name = country.getString("name"),
                available = country.optBoolean("available"),
                allowed = country.optBoolean("allowed"),
            )
        }
    }

    suspend fun connect(country: String, publicKey: String, deviceName: String): ConnectInfo = parsing {
        val response = request(
            "POST", "connect",
            JSONObject()
                .put("country", country)
                .put("public_key", publicKey)
                .put("device_name", deviceName),
        )
        val device = response.getJSONObject("device")
        val server = response.getJSONObject("server")
        val obf = server.optJSONObject("obfuscation")
        ConnectInfo(
            deviceId = device.getLong("id"),
            address = device.getString("address"),
            dns = server.optString("dns", "1.1.1.1"),
            mtu = server.optInt("mtu", 1280),
            serverPublicKey = server.getString("public_key"),
            endpoint = server.getString("endpoint"),
            obfuscation = obf?.let {
                Obfuscation(
                    it.getLong("jc"), it.getLong("jmin"), it.getLong("jmax"),
                    it.getLong("s1"), it.getLong("s2"),
                    it.getLong("h1"), it.getLong("h2"), it.getLong("h3"), it.getLong("h4"),
                )
            },
        )
    }

    suspend fun deleteDevice(id: Long) {
        request("DELETE", "devices/$id")
    }

    /** Logs out on the server. */
    suspend fun logout() {
        request("POST", "logout", JSONObject())
    }

    /**
     * Returns null when there is no subscription object; missing numbers read as 0, and maxDevices
     * reads as 1.
     */
    private fun parseSubscription(sub: JSONObject?): SubscriptionInfo? = sub?.let {
        SubscriptionInfo(
            planName = it.optString("plan_name"),
            endsAt = it.optLong("ends_at"),
            quotaBytes = it.optLong("quota_bytes"),
            usedBytes = it.optLong("used_bytes"),
            maxDevices = it.optInt("max_devices", 1),
        )
    }

    /**
     * Only JSONException is converted; code 0 marks that no HTTP status applies.
     */
    private inline fun <T> parsing(block: () -> T): T = try {
        block()
    } catch (e: JSONException) {
        throw ApiException(0, "Invalid server response", "bad_response")
    }

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        authorized: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Trailing slashes on baseUrl are dropped so the path never gets a double slash.
        val url = URL("${baseUrl.trimEnd('/')}/api/v1/$path")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            if (authorized) {
                val token = tokenProvider()
                // With no token the header is left out and the request is sent anyway.
                if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body must be written before responseCode is read, because reading it sends
                // the request.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }

            val code = connection.responseCode
            // Non-2xx bodies come from errorStream, which may be null; orEmpty then gives an empty
            // string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.use { it.bufferedReader().readText() }.orEmpty()

            val json = try {
                // An empty body, such as a bodyless success, becomes an empty JSONObject instead
                // of an error.
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            } catch (e: JSONException) {
                throw ApiException(code, "Unreadable server response ($code)", "bad_response")
            }

            if (code !in 200..299) {
                // The server's error text is used when present, otherwise a fallback carrying the
                // status code; an empty reason becomes null.
                val message = json.optString("error", "").ifEmpty { "Xatolik ($code)" }
                throw ApiException(code, message, json.optString("reason", "").ifEmpty { null })
            }
            json
        } catch (e: IOException) {
            throw ApiException(0, "Could not connect to the server", "network")
        } finally {
            connection.disconnect()
        }
    }
}
