/*
 * Robolectric tests of AppStore's saved keys and token, and of VpnController's status and
 * connectedAt across connect and disconnect. Each test builds its own store or controller on the
 * shared application.
 */
package com.example.myvpn

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateTest {
    private val app: VpnApp = ApplicationProvider.getApplicationContext()
    /**
     * One config text built from fixed values, reused by every connect that is meant to succeed.
     */
    private val config = ConfigBuilder.build("private", ConnectInfo(1, "10.0.0.2/32", "1.1.1.1", 1280, "server-key", "host:51820", null))

    @Test fun storeKeysNeedBothHalvesAndClearWipesAll() {
        val store = AppStore(app)
        // With only the private half in prefs, keys() must still give null.
        app.getSharedPreferences("vpn_prefs", 0).edit().putString("wg_private", "half").commit()
        assertNull(store.keys())
        store.saveKeys(StoredKeys("private", "public"))
        store.token = "token"
        assertEquals(StoredKeys("private", "public"), store.keys())
        store.clear()
        assertNull(store.keys())
        assertNull(store.token)
    }

    @Test fun connectedAtIsStampedOnConnectAndClearedOnDisconnect() {
        val controller = VpnController(app)
        assertEquals(0L, controller.connectedAt.value)
        val before = System.currentTimeMillis()
        runBlocking { controller.connect(config) }
        assertEquals(ConnectionStatus.CONNECTED, controller.status.value)
        // The stamp must fall between clock readings taken before and after connect.
        assertTrue(controller.connectedAt.value in before..System.currentTimeMillis())
        runBlocking { controller.disconnect() }
        assertEquals(ConnectionStatus.DISCONNECTED, controller.status.value)
        assertEquals(0L, controller.connectedAt.value)
    }

    @Test fun failedConnectReReadsTheRealTunnelState() {
        val controller = VpnController(app)
        runBlocking { controller.connect(config) }
        // Text without an [Interface] header fails, yet the tunnel from the first connect is still
        // up, so the status stays CONNECTED.
        assertTrue(runBlocking { controller.connect("PrivateKey = outside") }.isFailure)
        assertEquals(ConnectionStatus.CONNECTED, controller.status.value)
        runBlocking { controller.disconnect() }
        // Without a PrivateKey this text cannot bring a tunnel up, so after the disconnect the
        // status must stay DISCONNECTED.
        runBlocking { controller.connect("[Interface]\nAddress = 10.0.0.2/32") }
        assertEquals(ConnectionStatus.DISCONNECTED, controller.status.value)
    }
}
