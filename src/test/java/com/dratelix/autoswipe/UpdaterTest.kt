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

    @Test
    fun thePreferredSourceDownFallsBackToTheOther() {
        ReleaseStub.release("github", "v1.0.2", apks = apk("AutoSwipe-1.0.2.apk"))
        val r = Updater.check("1.0.1.1", "gitee")
        assertTrue(r.ok); assertEquals("GitHub", r.channel); assertEquals("Gitee", r.fallbackFrom)
        assertTrue(r.detail.isEmpty())
    }

    @Test
    fun sourcesWithoutAnAndroidPackageOrDownReportWhy() {
        ReleaseStub.source("github"); ReleaseStub.source("gitee")
        val none = Updater.check("1.0.1.1", "github")
        assertFalse(none.ok)
        assertEquals("GitHub: no Android package found | Gitee: no Android package found", none.detail)
        assertEquals(Updater.GITEE_PAGE, none.url)

        ReleaseStub.clear()
        val down = Updater.check("1.0.1.1", "github")
        assertFalse(down.ok)
        assertTrue(down.detail, down.detail.startsWith("Cannot reach Gitee or GitHub"))
        assertTrue(down.detail, down.detail.contains("GitHub: HTTP 503 | Gitee: HTTP 503"))
    }

    @Test
    fun draftsAreSkippedAndTagsCompareNumerically() {
        ReleaseStub.release("github", "v1.0.9", apks = apk("AutoSwipe-1.0.9.apk"))
        ReleaseStub.release("github", "v1.1.0", apks = apk("AutoSwipe-1.1.0.apk"), draft = true)
        assertEquals("1.0.9.0", Updater.check("1.0.1.1", "github").latest)

        // Without any asset, the highest tag stands in, with its release page.
        ReleaseStub.clear()
        ReleaseStub.release("github", "v1.9"); ReleaseStub.release("github", "v1.10"); ReleaseStub.release("github", "v1.2")
        val r = Updater.check("1.10", "github")
        assertEquals("1.10.0.0", r.latest); assertFalse(r.hasUpdate); assertEquals(null, r.updateAsset)
        assertEquals("https://github.com/sample-dev/auto-swipe/releases/tag/v1.10", r.url)
        assertTrue(Updater.cmp(Updater.ver("v1.10")!!, Updater.ver("1.9")!!) > 0)
    }
}
