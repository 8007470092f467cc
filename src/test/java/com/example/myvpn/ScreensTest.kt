package com.example.myvpn

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreensTest : AppTest() {
    /**
     * The expected day count is computed as the screen computes it, from the same fixed end time
     * and plural form, so the check does not change as the days pass.
     */
    private val premiumDays get() = daysLeft(4102444800000).let { app.resources.getQuantityString(R.plurals.days_count, it, it) }

    /**
     * The node's vertical position in the root, used to compare which of two texts sits higher on
     * the screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test fun homeShowsPlanChipTrafficAndDevices() {
        signIn()
        rule.onNodeWithText("Premium · $premiumDays").assertExists()
        rule.onNodeWithText("5.0 GB").assertExists()
        rule.onNodeWithText("0 / 2").assertExists()
    }

    @Test fun countriesSearchNotInPlanSoonAndPick() {
        signIn()
        tap(text(R.string.nav_countries))
        rule.onNode(hasSetTextAction()).performTextInput("fin")
        rule.onNodeWithText("Germany").assertDoesNotExist()
        rule.onNodeWithText("Finland").assertExists()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText(text(R.string.country_not_in_plan)).assertExists()
        // A country outside the plan does not open: the countries title stays and no country is
        // saved.
        tap("United States")
        rule.onNodeWithText(text(R.string.countries_title)).assertExists()
        assertNull(store.country)
        // Japan must sit below the coming-soon section header, and Finland above it.
        assertTrue(top("Japan") > top(text(R.string.section_soon)))
        assertTrue(top("Finland") < top(text(R.string.section_soon)))
        tap("Finland")
        waitFor(text(R.string.current_country))
        rule.onNodeWithText("Finland").assertExists()
        assertEquals("FI", store.country)
    }

    @Test fun planShowsTheSubscriptionFigures() {
        signIn()
        tap(text(R.string.nav_plan))
        rule.onNodeWithText("Premium").assertExists()
        rule.onNodeWithText(premiumDays).assertExists()
        rule.onNodeWithText("5.0 GB / 100.0 GB").assertExists()
        rule.onNodeWithText("0 / 2").assertExists()
    }

    @Test fun planOfAnEndedAccountShowsTheAccessMessage() {
        signIn(ENDED, "Timur Aliev")
        tap(text(R.string.nav_plan))
        rule.onNodeWithText(text(R.string.err_expired)).assertExists()
    }

    @Test fun bottomBarOpensEachTabAndBackReturnsHome() {
        signIn()
        // Each pair is a bottom-bar label and the title its screen must show. After each one, back
        // must return to the home greeting.
        for ((tab, title) in listOf(R.string.nav_countries to R.string.countries_title, R.string.nav_plan to R.string.plan_title, R.string.nav_settings to R.string.settings_title)) {
            tap(text(tab))
            waitFor(text(title))
            back()
            waitFor(text(R.string.greeting))
        }
    }
}
