package com.dratelix.autoswipe

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The settings dialog, opened from the running app's settings icon. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule(order = 0) val fresh = FreshProcess()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stored get() = app.getSharedPreferences("autoswipe", Context.MODE_PRIVATE)

    @Before fun openSettings() { compose.onNodeWithContentDescription("Settings").performClick() }

    /** The page's switches in order: the floating ball, then pause when the screen turns off. */
    private fun switch(i: Int) = compose.onAllNodes(isToggleable())[i]

    @Test
    fun languageSwitchesEveryTextAtOnceAndIsStored() {
        compose.onNodeWithText("中文").performClick()
        compose.onNodeWithText("设置").assertExists()
        compose.onNodeWithText("自动翻页").assertExists()
        compose.onNodeWithText("还没开启无障碍服务").assertExists()
        assertEquals("zh", stored.getString("lang", null))
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Settings").assertExists()
        assertEquals("en", stored.getString("lang", null))
    }

    @Test
    fun appearanceSwitchesTheSchemeAndIsStored() {
        val window = compose.activity.window
        fun lightBars() = WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars
        assertTrue(lightBars())
        compose.onNodeWithText("Dark").performClick(); compose.waitForIdle()
        assertFalse(lightBars()); assertEquals("dark", stored.getString("themeMode", null))
        compose.onNodeWithText("Light").performClick(); compose.waitForIdle()
        assertTrue(lightBars()); assertEquals("light", stored.getString("themeMode", null))
    }

    @Test
    fun ballSwitchFollowsTheBallAndTogglesIt() {
        ShadowSettings.setCanDrawOverlays(true)
        switch(0).assertIsOff().performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, BallService::class.java), start.component)
        AppState.ballVisible = true
        switch(0).assertIsOn().performClick()
        assertEquals(ComponentName(app, BallService::class.java), shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun pauseAndUpdateCheckChoicesAreStored() {
        switch(1).performScrollTo().assertIsOn().performClick()
        assertFalse(AppPrefs.pauseOnScreenOff); assertFalse(stored.getBoolean("pauseOnScreenOff", true))
        compose.onNodeWithText("Auto (on launch)").performScrollTo().performClick()
        assertTrue(stored.getBoolean("autoCheck", false))
        compose.onNodeWithText("Manual").performClick()
        assertFalse(stored.getBoolean("autoCheck", true))
    }

    /** Whether a source row's radio dot is drawn (BrandBlue at the ring's centre). */
    private fun lit(title: String): Boolean {
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val text = compose.onNodeWithText(title, useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
        val dp = app.resources.displayMetrics.density
        return bitmap.getPixel((text.left - 20 * dp).toInt(), text.center.y.toInt()) == 0xFF2563EB.toInt()
    }

    @Test
    fun sourceRowsStoreAChoiceAndAutoLightsTheResolvedOne() {
        val gitee = "Gitee (recommended in mainland China)"; val github = "GitHub (outside China)"
        compose.onNodeWithText(github).performScrollTo()
        assertEquals("auto", AppPrefs.updateSource)
        val resolved = AppPrefs.getResolvedUpdateSource()
        assertEquals(resolved == "gitee", lit(gitee)); assertEquals(resolved == "github", lit(github))
        compose.onNodeWithText(if (resolved == "gitee") github else gitee).performClick(); compose.waitForIdle()
        assertEquals(if (resolved == "gitee") "github" else "gitee", stored.getString("updateSource", null))
        assertEquals(resolved == "github", lit(gitee)); assertEquals(resolved == "gitee", lit(github))
    }

    @Test
    fun helpPageReturnsOnBackAndDoneCloses() {
        compose.onNodeWithText("About & open source").performScrollTo().performClick()
        compose.onNodeWithText("Help").assertExists()
        compose.onNodeWithText("‹").performClick()
        compose.onNodeWithText("Language").assertExists()
        compose.onNodeWithText("About & open source").performScrollTo().performClick()
        ShadowDialog.getLatestDialog().onBackPressed(); compose.waitForIdle()
        compose.onNodeWithText("Language").assertExists()
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Language").assertDoesNotExist()
        compose.onNodeWithText("Accessibility is off").assertExists()
    }

    @Test
    fun repositoryLinksOpenTheBrowserOrAreCopied() {
        compose.onNodeWithText("About & open source").performScrollTo().performClick()
        compose.onNodeWithText("GitHub").performScrollTo().performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://github.example/example-author/auto-swipe"), view.data)

        shadowOf(app).checkActivities(true) // no browser on this device
        compose.onNodeWithText("Gitee (China mirror)").performScrollTo().performClick()
        val url = "https://gitee.example/example-author/auto-swipe"
        assertEquals("Couldn't open a browser; link copied: $url", ShadowToast.getTextOfLatestToast())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(url, clip.getItemAt(0).text.toString())
    }
}
