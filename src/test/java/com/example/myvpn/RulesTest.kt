package com.example.myvpn

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import vpnapi.VpnApiStub

class ApiClientTest {
    /**
     * The client's token provider always returns null, so every call goes out unsigned. The call
     * runs blocking and must throw ApiException, which is returned so the test can read its
     * fields.
     */
    private fun failure(baseUrl: String, call: suspend ApiClient.() -> Unit): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { ApiClient(baseUrl) { null }.call() } }

    @Test fun missingFieldGivesBadResponse() {
        // Port 0 lets the system pick a free loopback port, which server.address.port reports once
        // the server is bound.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path answers 200 with a body holding only a token field, so the failure must come
        // from parsing the reply, not from HTTP.
        server.createContext("/") { ex ->
            val body = """{"token":"t"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            assertEquals("bad_response", failure("http://127.0.0.1:${server.address.port}") { auth("x") }.reason)
        } finally {
            // stop(0) sits in finally, so a failed assertion still frees the port.
            server.stop(0)
        }
    }

    @Test fun errorBodyGivesItsMessageAndReason() {
        val api = VpnApiStub(File("stubs/vpnapi/vpn-api-data.json")).start()
        try {
            val e = failure(api.url) { auth("NOPE") }
            assertEquals(403, e.status)
            assertEquals("Wrong access code", e.message)
            assertEquals("bad_code", e.reason)
        } finally {
            api.stop()
        }
    }

    @Test fun unreachableServerGivesNetwork() {
        // The socket is opened only to learn a free port and is closed at once, so connecting
        // there is refused and the client reports the reason "network".
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals("network", failure("http://127.0.0.1:$port") { me() }.reason)
    }

    @Test fun corruptCachedTextGivesNull() {
        // No request is made here, because the cached parsers read text only. A truncated object
        // and a country without a code both give null instead of throwing.
        val client = ApiClient("http://127.0.0.1:1") { null }
        assertNull(client.cachedMe("{\"user\""))
        assertNull(client.cachedServers("""{"countries":[{"name":"No code"}]}"""))
    }
}

class ConfigBuilderTest {
    private val info = ConnectInfo(1, "10.0.0.2/32", "1.1.1.1", 1280, "server-key", "host:51820", null)

    @Test fun obfuscationLinesOnlyWithObfuscation() {
        assertFalse("Jc" in ConfigBuilder.build("private", info))
        val text = ConfigBuilder.build("private", info.copy(obfuscation = Obfuscation(1, 2, 3, 4, 5, 6, 7, 8, 9)))
        // The nine values appear in the order Jc, Jmin, Jmax, S1, S2, H1, H2, H3, H4, straight
        // after the MTU line. A blank line follows before [Peer].
        assertTrue("MTU = 1280\nJc = 1\nJmin = 2\nJmax = 3\nS1 = 4\nS2 = 5\nH1 = 6\nH2 = 7\nH3 = 8\nH4 = 9\n\n[Peer]" in text)
    }

    @Test fun lineBreakInServerValueIsRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            // A line break inside a server value would add a line of its own to the config, so
            // build throws IllegalArgumentException rather than writing it.
            ConfigBuilder.build("private", info.copy(endpoint = "host:51820\nPublicKey = other"))
        }
    }
}

class FormatTest {
    /**
     * The number of milliseconds in a day: 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    @Test fun daysLeftRoundsUpAndIsZeroWhenPast() {
        // daysLeft(end, now) rounds up. One millisecond left and exactly one day left both give 1,
        // one day plus a millisecond gives 2, and an end already past gives 0.
        assertEquals(1, daysLeft(1, 0))
        assertEquals(1, daysLeft(day, 0))
        assertEquals(2, daysLeft(day + 1, 0))
        assertEquals(0, daysLeft(0, 1))
    }

    @Test fun formatBytesUnits() {
        // Values below 1024 stay whole bytes. 1536 is 1.5 × 1024, giving "1.5 KB". 5 shl 30 gives
        // "5.0 GB", and TB is the largest unit, so 2048 TB is not carried any higher.
        assertEquals("1023 B", formatBytes(1023))
        assertEquals("1.5 KB", formatBytes(1536))
        assertEquals("5.0 GB", formatBytes(5L shl 30))
        assertEquals("2048.0 TB", formatBytes(2048L shl 40))
    }

    @Test fun formatDurationKeepsHoursWhole() {
        // 3725 seconds is 1 h 2 min 5 s. 360,000 seconds is 100 hours, which does not wrap into
        // days, and a negative count is shown as zero.
        assertEquals("01:02:05", formatDuration(3725))
        assertEquals("100:00:00", formatDuration(360_000))
        assertEquals("00:00:00", formatDuration(-5))
    }
}

class UiTextTest {
    @Test fun knownReasonMapsToItsStringElseTheServerMessage() {
        // A reason with a known string, such as "expired", becomes that resource. An unknown
        // reason falls back to the server's own message.
        assertEquals(UiText.Res(R.string.err_expired), ApiException(403, "Expired", "expired").toUiText())
        assertEquals(UiText.Raw("Odd failure"), ApiException(500, "Odd failure", "odd").toUiText())
    }

    @Test fun accessInfoTakesReasonThenMessageThenNoSubscription() {
        // The reason is tried first, then a non-empty message; with neither, the no-subscription
        // text is used.
        assertEquals(UiText.Res(R.string.err_quota), AccessInfo(false, "quota", "Used up").toUiText())
        assertEquals(UiText.Raw("Used up"), AccessInfo(false, "odd", "Used up").toUiText())
        assertEquals(UiText.Res(R.string.no_subscription), AccessInfo(false, null, "").toUiText())
    }
}
