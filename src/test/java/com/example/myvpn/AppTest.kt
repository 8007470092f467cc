package com.example.myvpn

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.TunnelActionHandler
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService
import vpnapi.VpnApiStub

const val PREMIUM = "AURORA-2026-0001"
const val ENDED = "AURORA-2024-0002"

/** The app as it joins itself, against the API stand-in on 127.0.0.1 and the tunnel stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val api = VpnApiStub(File("stubs/vpnapi/vpn-api-data.json")).start()
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: VpnApp get() = ApplicationProvider.getApplicationContext()
    val store get() = AppStore(app)
    val device get() = GoBackend(app, object : TunnelActionHandler {
        override fun runPreUp(scripts: MutableCollection<String>) = Unit
        override fun runPostUp(scripts: MutableCollection<String>) = Unit
        override fun runPreDown(scripts: MutableCollection<String>) = Unit
        override fun runPostDown(scripts: MutableCollection<String>) = Unit
    })

    @Before fun pointAtApi() {
        System.setProperty("myvpn.api", api.url)
        // The device already holds VPN consent unless a test says otherwise.
        ShadowVpnService.setPrepareResult(null)
        // Lifecycle keeps its factory, with the first test's Application, in a static field; a
        // process has one Application, but each test here has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun tearDown() {
        runBlocking { app.controller.disconnect() }
        if (::scenario.isInitialized) scenario.close()
        api.stop()
    }

    fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    fun text(id: Int): String = app.getString(id)

    fun waitFor(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for state outside the screen, letting the main thread run in between. */
    fun waitUntil(check: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); check() }

    fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    fun signIn(code: String = PREMIUM, name: String = "Dilnoza Rahimova") {
        launch()
        rule.onNode(hasSetTextAction()).performTextInput(code)
        tap(text(R.string.login_button))
        waitFor(name)
        waitFor("Germany")
    }

    fun connect() {
        tap(text(R.string.orb_connect))
        waitFor(text(R.string.status_connected))
    }

    /** A logged-in store with cached answers, as the app leaves it, under the given token. */
    fun seed(token: String) {
        store.token = token
        store.cachedMe = """{"user":{"name":"Cached Name"},"access":{"allowed":true},"devices":[],
            "subscription":{"plan_name":"Cached","ends_at":4102444800000,"quota_bytes":1024,"used_bytes":512,"max_devices":3}}"""
        store.cachedServers = """{"countries":[{"code":"DE","name":"Germaniya","available":true,"allowed":true}]}"""
    }
}
