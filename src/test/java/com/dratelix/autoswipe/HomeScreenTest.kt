package com.dratelix.autoswipe

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule(order = 0) val fresh = FreshProcess()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsHomeScreen() {
        compose.onNodeWithText("AutoSwipe").assertIsDisplayed()
        compose.onNodeWithText("2–30 s random").assertIsDisplayed()
        compose.onNodeWithText("Accessibility is off").assertIsDisplayed()
        compose.onNodeWithText("Accessibility service").assertExists()
        compose.onNodeWithText("Overlay permission").assertExists()
        compose.onAllNodesWithText("Off").assertCountEquals(2)
    }
}
