package com.dratelix.autoswipe

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update dialogs, from the settings' "Check for updates" and from the launch's check. */
@RunWith(RobolectricTestRunner::class)
class UpdateUiTest {
    @get:Rule(order = 0) val fresh = FreshProcess()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        ReleaseStub.start(); ReleaseStub.clear()
        AppPrefs.updateLang("en"); AppPrefs.updateUpdateSource("github")
    }

    private fun publish(tag: String, notes: String = "") =
        ReleaseStub.release("github", "v$tag", notes, mapOf("AutoSwipe-$tag.apk" to testApk(version = tag)))

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun checkFromSettings() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
    }

    @Test
    fun manualCheckSaysUpToDate() {
        publish("1.0.1.1")
        checkFromSettings()
        waitFor("Up to date — v1.0.1.1")
        compose.onNodeWithText("Read from GitHub.").assertExists()
    }

    @Test
    fun manualCheckShowsTheDigestAndInstallsTheUpdate() {
        publish("1.0.2", "> **Summary**: The ball now remembers where you left it.\n\n## Fixes (Android)\n- Position restored after a drag.\n")
        checkFromSettings()
        waitFor("New version v1.0.2.0")
        compose.onNodeWithText("The ball now remembers where you left it.").assertExists()
        compose.onNodeWithText("Fixes").assertExists()
        compose.onNodeWithText("Update now").performClick()
        waitFor("The APK is downloaded")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Continue").performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.dratelix.autoswipe.updatefile/update/AutoSwipe-1.0.2.0.apk", install.data.toString())
        compose.onNodeWithText("New version v1.0.2.0").assertDoesNotExist()
    }

    @Test
    fun digestFollowsTheScreenLanguageAndFullNotesOpenTheReleasePage() {
        publish("1.0.2", "这一版让滑动更稳。\n\n# Release notes\n\nSteadier swipes.\n")
        checkFromSettings()
        waitFor("New version v1.0.2.0")
        compose.onNodeWithText("Steadier swipes.").assertExists()
        compose.onNodeWithText("这一版让滑动更稳。").assertDoesNotExist()
        compose.onNodeWithText("Full release notes").performClick()
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(Updater.RELEASES_PAGE, page.dataString)
        compose.onNodeWithText("Open the download page").performClick()
        val asset = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, asset.action)
        assertTrue(asset.dataString!!.endsWith("/releases/download/v1.0.2/AutoSwipe-1.0.2.apk"))
    }

    /** Launches and waits for the launch's check: the update dialog comes up, or after 2 s has not. */
    private fun launchShowsUpdate(expected: Boolean) {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        if (expected) waitFor("New version v1.0.2.0")
        else {
            Thread.sleep(2000); compose.waitForIdle()
            compose.onNodeWithText("New version", substring = true).assertDoesNotExist()
        }
        scenario.close()
    }

    @Test
    fun launchCheckShowsOnlyANewerVersionAndOnlyWhenAuto() {
        AppPrefs.updateAutoCheck(true)
        publish("1.0.1.1")
        launchShowsUpdate(expected = false)
        publish("1.0.2")
        launchShowsUpdate(expected = true)
        AppPrefs.updateAutoCheck(false)
        launchShowsUpdate(expected = false)
    }
}
