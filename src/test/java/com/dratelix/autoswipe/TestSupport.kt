package com.dratelix.autoswipe

import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource

/**
 * Objects outlive a test in Robolectric's sandbox: start each test as a fresh process would,
 * with AppPrefs loaded from this test's own SharedPreferences and AppState at its defaults.
 * Put it before the activity's rule (order = 0).
 */
class FreshProcess(private val autoCheck: Boolean = false) : ExternalResource() {
    override fun before() {
        AppPrefs::class.java.getDeclaredField("sp").apply { isAccessible = true }.set(AppPrefs, null)
        AppPrefs.init(ApplicationProvider.getApplicationContext())
        // Tests that are not about the launch's update check keep it from popping a dialog.
        if (!autoCheck) AppPrefs.updateAutoCheck(false)
        for (c in listOf(BallService::class.java, SwipeAccessibilityService::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppState.serviceEnabled = false; AppState.ballVisible = false; AppState.running = false
        AppState.swipeCount = 0; AppState.leftSeconds = 0; AppState.lastGapSeconds = 0
    }
}
