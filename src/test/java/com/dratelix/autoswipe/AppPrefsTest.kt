package com.dratelix.autoswipe

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AppPrefs across processes, and its first-run defaults. */
@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    @get:Rule val fresh = FreshProcess()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val zone = TimeZone.getDefault()

    @After fun restoreZone() = TimeZone.setDefault(zone)

    /** What the next process sees: a fresh AppPrefs.init over the same SharedPreferences. */
    private fun newProcess() = FreshProcess(autoCheck = true).before()

    @Test
    fun valuesSurviveANewProcess() {
        AppPrefs.updateLang("zh"); AppPrefs.updateTheme("dark"); AppPrefs.updatePauseOnScreenOff(false)
        AppPrefs.updateAutoCheck(false); AppPrefs.updateUpdateSource("github")
        AppPrefs.markBallVisible(true); AppPrefs.saveBallPos(12, 34)
        newProcess()
        assertEquals("zh", AppPrefs.lang); assertEquals("dark", AppPrefs.themeMode)
        assertFalse(AppPrefs.pauseOnScreenOff); assertFalse(AppPrefs.autoCheck); assertEquals("github", AppPrefs.updateSource)
        assertTrue(AppPrefs.ballVisible); assertEquals(12, AppPrefs.ballX); assertEquals(34, AppPrefs.ballY)
    }

    @Test
    fun unknownStoredValuesReadAsDefaults() {
        ctx.getSharedPreferences("autoswipe", Context.MODE_PRIVATE).edit()
            .putString("lang", "fr").putString("themeMode", "sepia").putString("updateSource", "ftp").commit()
        newProcess()
        assertEquals("en", AppPrefs.lang); assertEquals("system", AppPrefs.themeMode)
        assertEquals("auto", AppPrefs.updateSource)
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    fun aChineseSystemStartsInChineseOnGitee() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); newProcess()
        assertEquals("zh", AppPrefs.lang); assertEquals("gitee", AppPrefs.getResolvedUpdateSource())
    }

    @Test
    @Config(qualifiers = "fr")
    fun otherSystemsStartInEnglishOnGitHubUnlessInUtcPlus8() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); newProcess()
        assertEquals("en", AppPrefs.lang); assertEquals("github", AppPrefs.getResolvedUpdateSource())
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); newProcess()
        assertEquals("gitee", AppPrefs.getResolvedUpdateSource())
    }
}
