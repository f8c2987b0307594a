package com.dratelix.autoswipe

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** UpdateApk: download from the release stand-in, check the file, hand it to the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateApkTest {
    @get:Rule val fresh = FreshProcess()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val base = "https://github.com/sample-dev/auto-swipe/releases/download/v1.0.2/"

    @Before fun setUp() { ReleaseStub.start(); ReleaseStub.clear(); AppPrefs.updateLang("en") }

    private fun fetch(name: String, bytes: ByteArray, url: String = base + name) = runBlocking {
        ReleaseStub.release("github", "v1.0.2", apks = mapOf(name to bytes))
        UpdateApk.fetchAndInstall(app, url, "1.0.2")
    }

    private fun failure(f: UpdateApk.Fetched) = (f.outcome as UpdateApk.Outcome.Failed).reason

    @Test
    fun downloadsThroughTheRedirectAndInstallsOncePermitted() {
        val f = fetch("AutoSwipe-1.0.2.apk", testApk())
        assertEquals(UpdateApk.Outcome.NeedPermission, f.outcome)
        val apk = f.apk!!
        assertEquals(File(app.cacheDir, "update/AutoSwipe-1.0.2.apk").canonicalPath, apk.canonicalPath)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(UpdateApk.Outcome.Started, UpdateApk.retryInstall(app, apk))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals("content://com.dratelix.autoswipe.updatefile/update/AutoSwipe-1.0.2.apk", view.data.toString())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun wrongFilesEndInFailedWithTheirReason() {
        assertEquals("The downloaded file is not this app's APK",
            failure(fetch("a.apk", testApk(pkg = "com.other.app"))))
        assertEquals("That is not an APK (network tampering or a CDN error)",
            failure(fetch("c.apk", ByteArray(600 * 1024) { 'x'.code.toByte() })))
        assertEquals("The file is too small; probably an error page",
            failure(fetch("d.apk", testApk().copyOf(4096))))
        assertEquals("Download failed (HTTP 404)", failure(fetch("e.apk", ByteArray(1), base + "missing.apk")))
    }

    /** A test of its own: the host caches a parsed archive by path, and every download has one path. */
    @Test
    fun aWrongVersionEndsInFailed() {
        assertEquals("Got v9.9.9, expected v1.0.2", failure(fetch("b.apk", testApk(version = "9.9.9"))))
    }

    @Test
    fun disallowedHostsEndInFailed() {
        assertEquals("Download URL is not an allowed address",
            failure(fetch("a.apk", testApk(), "https://downloads.example/a.apk")))
        File(ReleaseStub.root, "github/asset-host").writeText("downloads.example")
        assertEquals("The download was redirected to a disallowed address", failure(fetch("a.apk", testApk())))
    }
}
