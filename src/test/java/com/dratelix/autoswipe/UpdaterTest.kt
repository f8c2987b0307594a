package com.dratelix.autoswipe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Updater.check against the release stand-in of stubs/. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val fresh = FreshProcess()
    private val apk = mapOf("x.apk" to ByteArray(10))

    @Before fun setUp() { ReleaseStub.start(); ReleaseStub.clear(); AppPrefs.updateLang("en") }

    private fun apk(name: String) = mapOf(name to ByteArray(10))

    @Test
    fun highestApkVersionWinsWhateverTheOrder() {
        ReleaseStub.release("github", "v1.0.2", apks = apk("AutoSwipe-1.0.2.apk"))
        ReleaseStub.release("github", "v1.0.10", "更新级别：强烈建议\n", apk("AutoSwipe-1.0.10.apk"))
        ReleaseStub.release("github", "v1.0.9", apks = apk("AutoSwipe-1.0.9.apk"))
        val r = Updater.check("1.0.1.1", "github")
        assertTrue(r.ok); assertTrue(r.hasUpdate); assertTrue(r.strong)
        assertEquals("1.0.10.0", r.latest)
        assertEquals("GitHub", r.channel); assertEquals("", r.fallbackFrom)
        assertEquals("https://github.com/sample-dev/auto-swipe/releases/download/v1.0.10/AutoSwipe-1.0.10.apk", r.url)
        assertEquals(r.url, r.updateAsset); assertEquals(10L, r.updateSize)
    }
}
