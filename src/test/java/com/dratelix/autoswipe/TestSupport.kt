package com.dratelix.autoswipe

import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource

/**
 * Objects outlive a test in Robolectric's sandbox: start each test as a fresh process would,
 * with AppPrefs loaded from this test's own SharedPreferences and AppState at its defaults.
 * Put it before the activity's rule (order = 0).
 */
class FreshProcess(private val autoCheck: Boolean = false) : ExternalResource() {
    public override fun before() {
        AppPrefs::class.java.getDeclaredField("sp").apply { isAccessible = true }.set(AppPrefs, null)
        AppPrefs.init(ApplicationProvider.getApplicationContext())
        // Tests that are not about the launch's update check keep it from popping a dialog.
        if (!autoCheck) AppPrefs.updateAutoCheck(false)
        // FileProvider keeps each authority's roots, and the shadow keeps the install permission.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as HashMap<*, *>).clear()
        org.robolectric.Shadows.shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()
            .packageManager).setCanRequestPackageInstalls(false)
        for (c in listOf(BallService::class.java, SwipeAccessibilityService::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppState.serviceEnabled = false; AppState.ballVisible = false; AppState.running = false
        AppState.swipeCount = 0; AppState.leftSeconds = 0; AppState.lastGapSeconds = 0
    }
}

/** A real APK made with Debian's aapt from a one-line manifest, padded past UpdateApk's minimum. */
fun testApk(pkg: String = "com.dratelix.autoswipe", version: String = "1.0.2"): ByteArray {
    val dir = java.nio.file.Files.createTempDirectory("apk").toFile()
    val manifest = java.io.File(dir, "AndroidManifest.xml").apply {
        writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
            android:versionCode="1" android:versionName="$version"/>""")
    }
    val assets = java.io.File(dir, "assets").apply { mkdirs() }
    java.io.File(assets, "pad.bin").writeBytes(kotlin.random.Random(7).nextBytes(600 * 1024))
    val out = java.io.File(dir, "app.apk")
    val p = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-A", assets.path,
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).inheritIO().start()
    check(p.waitFor() == 0) { "aapt failed" }
    return out.readBytes().also { dir.deleteRecursively() }
}
