/*
 * The README's start command (tools/start.sh): starts the VPN API stand-in on a free port of
 * 127.0.0.1, points the app at it, runs the app in its host, Robolectric, which creates VpnApp
 * and MainActivity from the manifest, and prints the texts the screen shows. Each
 * line on standard input then acts as a user would, "tap TEXT", "type TEXT" or "back", and the
 * screen is printed again.
 */
package com.example.myvpn

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService
import vpnapi.VpnApiStub

fun main() {
    val api = VpnApiStub(File("stubs/vpnapi/vpn-api-data.json")).start()
    System.setProperty("myvpn.api", api.url)
    println("VPN API stand-in at ${api.url}")
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    api.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartSession {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var appliedLocales = ""
    private var clockAt = System.currentTimeMillis()

    @Test fun run() {
        // The host device already holds the user's VPN consent, so connecting asks for none.
        ShadowVpnService.setPrepareResult(null)
        settle()
        generateSequence(::readLine).forEach { line ->
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (line.substringBefore(' ').trim()) {
                    // Scrolls the node into view first where it sits in a scrolling list.
                    "tap" -> rule.onAllNodesWithText(arg).onFirst().also { runCatching { it.performScrollTo() } }.performClick()
                    "type" -> rule.onNode(hasSetTextAction()).performTextReplacement(arg)
                    "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                    else -> println("commands: tap TEXT, type TEXT, back")
                }
            } catch (e: AssertionError) {
                println("not on screen: $arg")
            }
            applyLocales()
            settle()
        }
    }

    // A device recreates the activity in a newly picked app language; Robolectric only stores the
    // pick, so the host does that part here.
    private fun applyLocales() {
        val tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        if (tags == appliedLocales) return
        appliedLocales = tags
        RuntimeEnvironment.setQualifiers(tags.ifEmpty { "en" })
        rule.activityRule.scenario.recreate()
    }

    // Lets network replies land: waits until the texts stay the same for half a second, at most
    // about three seconds, then prints them.
    private fun settle() {
        var last = texts()
        var same = 0
        repeat(30) {
            if (same == 5) return@repeat
            Thread.sleep(100)
            // The host's clock moves on by the time waited, so the session timer counts up.
            val time = System.currentTimeMillis()
            rule.mainClock.advanceTimeBy(time - clockAt)
            clockAt = time
            rule.waitForIdle()
            val now = texts()
            if (now == last) same++ else same = 0
            last = now
        }
        println("── screen ──")
        last.forEach { println("  $it") }
        System.out.flush()
    }

    private fun texts(): List<String> =
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::collect)

    private fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null }) +
            node.children.flatMap(::collect)
}
