/*
 * UI tests that sign in and act through the AppTest helpers, then check both the screen and the
 * tunnel the device reports under the name myvpn: its config, the running tunnel names and the
 * stored country.
 */
package com.example.myvpn

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The peer PublicKey expected while connected to DE, compared as the literal Base64 text.
 */
const val DE_KEY = "5QZ2KcsZfiZN9QRCo31XvrBK4o7iZRiKLk/6SczRPa8="

class TunnelTest : AppTest() {
    @Test fun orbConnectsWithConfigFromTheConnectReply() {
        signIn()
        connect()
        // The private key comes from the local store, while the address, server key and endpoint
        // come from the connect reply.
        val config = device.getConfig("myvpn")!!
        assertEquals(store.keys()!!.privateKey, config.interfaceSection["PrivateKey"])
        assertEquals("10.0.0.2/32", config.interfaceSection["Address"])
        assertEquals(DE_KEY, config.peers.single()["PublicKey"])
        assertEquals("de.vpn-api.example:51820", config.peers.single()["Endpoint"])
    }

    @Test fun deniedConsentShowsPermissionError() {
        // A non-null prepare intent makes the app request consent through an activity.
        ShadowVpnService.setPrepareResult(Intent())
        signIn()
        tap(text(R.string.orb_connect))
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        }
        waitFor(text(R.string.error_permission))
        assertTrue(device.runningTunnelNames.isEmpty())
    }

    @Test fun pickingAnotherCountryWhileConnectedRepointsTheTunnel() {
        signIn()
        connect()
        tap(text(R.string.nav_countries))
        tap("Finland")
        // The same tunnel name must end up pointing at Finland's endpoint, and the status must
        // come back as connected.
        waitUntil { device.getConfig("myvpn")?.peers?.single()?.get("Endpoint") == "fi.vpn-api.example:51820" }
        waitFor(text(R.string.status_connected))
    }

    @Test fun refusedSwitchPutsThePreviousCountryBack() {
        signIn()
        connect()
        // Another two devices take the plan's two places from this one.
        val other = ApiClient(api.url) { store.token }
        // Deleting this device first unregisters the app's key, so its switch to Finland counts as
        // a new device and meets the full limit.
        runBlocking {
            other.deleteDevice(store.deviceId)
            other.connect("DE", "key-b", "b")
            other.connect("DE", "key-c", "c")
        }
        tap(text(R.string.nav_countries))
        tap("Finland")
        waitFor(text(R.string.err_device_limit))
        // After the refusal, the list, the stored country and the live peer key must all be back
        // at Germany.
        rule.onNodeWithText("Germany").assertExists()
        assertEquals("DE", store.country)
        assertEquals(DE_KEY, device.getConfig("myvpn")!!.peers.single()["PublicKey"])
    }

    @Test fun orbDisconnects() {
        signIn()
        connect()
        tap(text(R.string.orb_disconnect))
        waitFor(text(R.string.status_disconnected))
        assertTrue(device.runningTunnelNames.isEmpty())
    }

    @Test fun settingsShowsTheNameAndLogoutWaitsWhileConnecting() {
        // A server that takes the connection and never answers keeps the connect call in flight.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("myvpn.api", "http://127.0.0.1:${silent.localPort}")
            seed("token")
            // Launch happens after the API property names the silent socket, so the connect
            // request from the tap never gets a reply.
            launch()
            tap(text(R.string.orb_connect))
            tap(text(R.string.nav_settings))
            rule.onNodeWithText("Cached Name").assertExists()
            rule.onNodeWithText(text(R.string.logout)).assertIsNotEnabled()
        }
    }
}
