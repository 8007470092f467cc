package com.example.myvpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)

    @Test fun loginWithEmptyCodeAsksForIt() {
        rule.onNodeWithText(text(R.string.login_headline)).assertIsDisplayed()
        rule.onNodeWithText(text(R.string.login_button)).performClick()
        rule.onNodeWithText(text(R.string.error_no_code)).assertIsDisplayed()
    }
}
