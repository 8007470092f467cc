/*
 * Session flow checks: the login screen with no token, a home screen drawn from cache with the API
 * stopped, sign-in with a good and a wrong code, logout, a token the API does not know, and the
 * app language. Each test either launches fresh or seeds AppStore first through seed, then
 * launches.
 */
package com.example.myvpn

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsDisplayed
import androidx.core.os.LocaleListCompat
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class SessionTest : AppTest() {
    @Test fun withoutTokenLoginShowsAndAnEmptyCodeIsRefused() {
        launch()
        rule.onNodeWithText(text(R.string.login_headline)).assertIsDisplayed()
        tap(text(R.string.login_button))
        rule.onNodeWithText(text(R.string.error_no_code)).assertIsDisplayed()
    }

    @Test fun storedSessionShowsCachedHomeBeforeAnyReply() {
        // The API is stopped after seeding, so anything the screen shows can only come from the
        // cached answers.
        seed("stale")
        api.stop()
        launch()
        rule.onNodeWithText("Cached Name").assertExists()
        rule.onNodeWithText("Germany").assertExists()
    }

    @Test fun goodCodeReachesHomeWithTheName() {
        signIn()
        rule.onNodeWithText("Dilnoza Rahimova").assertExists()
        assertTrue(store.token != null)
    }

    @Test fun wrongCodeShowsBadCode() {
        launch()
        rule.onNode(hasSetTextAction()).performTextInput("NOPE-0000")
        tap(text(R.string.login_button))
        waitFor(text(R.string.err_bad_code))
    }

    @Test fun logoutDropsTunnelDeviceTokenAndStore() {
        signIn()
        // Connecting first means logout must also take the running tunnel down, which is checked
        // through device below.
        connect()
        val token = store.token
        tap(text(R.string.nav_settings))
        tap(text(R.string.logout))
        waitFor(text(R.string.login_headline))
        assertTrue(device.runningTunnelNames.isEmpty())
        assertNull(store.token)
        assertNull(store.keys())
        val old = ApiClient(api.url) { token }
        // The token from before logout must now be refused with a session-expired error.
        assertTrue(runCatching { runBlocking { old.me() } }.exceptionOrNull().let { it is ApiException && it.isSessionExpired })
        val fresh = runBlocking { old.auth(PREMIUM) }
        // A fresh sign-in with the same code sees zero devices, so logout also freed the device on
        // the API side.
        assertEquals(0, runBlocking { ApiClient(api.url) { fresh.token }.me() }.deviceCount)
    }

    @Test fun unknownTokenBringsBackLoginWithSessionMessage() {
        // The API is running, but it does not know the token "stale", so the app must go back to
        // login and show the session message.
        seed("stale")
        launch()
        waitFor(text(R.string.err_session))
        rule.onNodeWithText(text(R.string.login_headline)).assertIsDisplayed()
    }

    @Test fun pickingRussianOnTheChipSetsTheAppLocale() {
        launch()
        // The chip shows the current language label; tapping it opens LanguageDialog.
        tap("English")
        tap("Русский")
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The app locale is process-wide state, so it is cleared here to keep it from reaching
        // later tests.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    /**
     * The qualifier runs this test in Russian from the start, so the login text and the language
     * chip must both be in Russian.
     */
    @Test @Config(qualifiers = "ru") fun russianLoginScreen() {
        launch()
        rule.onNodeWithText("Безопасный интернет в одно касание").assertIsDisplayed()
        rule.onNodeWithText("Русский").assertIsDisplayed()
    }
}
