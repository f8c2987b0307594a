package com.dratelix.autoswipe

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.dratelix.autoswipe.ui.REPO_URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** AppRoot's home screen, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule(order = 0) val fresh = FreshProcess()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun nextActivity(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun launchShowsHomeScreen() {
        compose.onNodeWithText("AutoSwipe").assertIsDisplayed()
        compose.onNodeWithText("2–30 s random").assertIsDisplayed()
        compose.onNodeWithText("Every gap is a random 2–30 seconds, not a fixed beat").assertExists()
        compose.onNodeWithText("Runs only while you're watching", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Accessibility is off").assertIsDisplayed()
        compose.onNodeWithText("Accessibility service").assertExists()
        compose.onNodeWithText("Overlay permission").assertExists()
        compose.onAllNodesWithText("Off").assertCountEquals(2)
    }

    @Test
    @Config(qualifiers = "zh")
    fun launchInChineseWhenTheSystemIsChinese() {
        compose.onNodeWithText("自动翻页").assertIsDisplayed()
        compose.onNodeWithText("还没开启无障碍服务").assertIsDisplayed()
        compose.onAllNodesWithText("未开启").assertCountEquals(2)
    }

    @Test
    fun stepButtonsOpenTheirSettingsAndResumeRereadsThem() {
        compose.onNodeWithText("Enable").performScrollTo().performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().action)
        compose.onNodeWithText("Grant").performScrollTo().performClick()
        val overlay = nextActivity()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals(Uri.parse("package:com.dratelix.autoswipe"), overlay.data)

        ShadowSettings.setCanDrawOverlays(true)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onAllNodesWithText("On").assertCountEquals(1)
        compose.onAllNodesWithText("Off").assertCountEquals(1)
    }

    @Test
    fun showBallWithoutOverlayPermissionOpensThatPage() {
        compose.onNodeWithText("Show ball").performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().action)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun showBallStartsTheServiceAndHideStopsIt() {
        ShadowSettings.setCanDrawOverlays(true)
        compose.onNodeWithText("Show ball").performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, BallService::class.java), start.component)
        // The system creates the service for that intent.
        val service = Robolectric.buildService(BallService::class.java, start).create().startCommand(0, 1)
        compose.onNodeWithText("Hide ball").performClick()
        assertEquals(ComponentName(app, BallService::class.java), shadowOf(app).nextStoppedService.component)
        assertFalse(AppPrefs.ballVisible)
        service.destroy()
        compose.onNodeWithText("Show ball").assertExists()
    }

    @Test
    fun aBallLeftShowingComesBackOnTheNextLaunch() {
        ShadowSettings.setCanDrawOverlays(true)
        AppPrefs.markBallVisible(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ComponentName(app, BallService::class.java), shadowOf(app).nextStartedService.component)
    }

    @Test
    fun footerLinkOpensTheRepository() {
        compose.onNodeWithText("Repository").performScrollTo().performClick()
        val view = nextActivity()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse(REPO_URL), view.data)
    }

    @Test
    fun settingsIconOpensSettingsAndItsUpdateCheck() {
        ReleaseStub.start(); ReleaseStub.clear()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Done").assertIsDisplayed()
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Cannot reach the source").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
