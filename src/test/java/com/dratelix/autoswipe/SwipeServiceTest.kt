package com.dratelix.autoswipe

import android.accessibilityservice.GestureDescription
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PathMeasure
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The swipe loop of SwipeAccessibilityService and the floating ball (BallService) that drives it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SwipeServiceTest {
    @get:Rule val fresh = FreshProcess()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val wm get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))

    /** The system binds the service once the user enables it in accessibility settings. */
    private fun connect(enabled: Boolean = true): SwipeAccessibilityService {
        if (enabled) Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.dratelix.autoswipe/.SwipeAccessibilityService")
        val svc = Robolectric.buildService(SwipeAccessibilityService::class.java).create().get()
        SwipeAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        return svc
    }

    private fun seconds(n: Int) = repeat(n) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
    private fun gestures(svc: SwipeAccessibilityService) =
        Shadow.extract<ShadowAccessibilityService>(svc).gesturesDispatched

    /** Completes each piece of the swipe dispatched at [from] through its callback, as the system would. */
    private fun completeSwipe(svc: SwipeAccessibilityService, from: Int): List<GestureDescription.StrokeDescription> {
        var i = from
        while (true) { val d = gestures(svc)[i]; d.callback()?.onCompleted(d.description()) ?: break; i++ }
        return gestures(svc).drop(from).map { it.description().getStroke(0) }
    }

    private fun showBall() = Robolectric.buildService(BallService::class.java).create().startCommand(0, 1)
    private fun ball(): View = wm.views.single()
    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }
    private fun tap(v: View) { touch(v, MotionEvent.ACTION_DOWN, 10f, 10f); touch(v, MotionEvent.ACTION_UP, 10f, 10f) }
    private fun ballRunning(v: View) = BallView::class.java.getDeclaredField("running").apply { isAccessible = true }.getBoolean(v)

    @Test
    fun loopCountsDownAndSwipesUpAtZero() {
        val svc = connect()
        assertTrue(AppState.serviceEnabled); assertSame(svc, SwipeAccessibilityService.instance)
        svc.start()
        assertTrue(AppState.running)
        val h = app.resources.displayMetrics.heightPixels; val w = app.resources.displayMetrics.widthPixels
        repeat(12) { n ->
            val gap = AppState.leftSeconds
            assertTrue("gap $gap", gap in 2..30)
            seconds(gap - 1)
            assertEquals(1, AppState.leftSeconds); assertEquals(3 * n, gestures(svc).size)
            seconds(1)
            assertEquals(n + 1, AppState.swipeCount); assertEquals(gap, AppState.lastGapSeconds)
            // One piece at a time: the next is dispatched when the system reports the last one done.
            assertEquals(3 * n + 1, gestures(svc).size)
            val pieces = completeSwipe(svc, 3 * n)
            assertEquals(listOf(true, true, false), pieces.map { it.willContinue() })
            assertTrue(pieces.sumOf { it.duration } in 380..640)
            val paths = pieces.map { it.path.approximate(1f) }
            for (k in 0..1) {
                val end = paths[k]; val next = paths[k + 1]
                assertEquals(end[end.size - 2], next[1], 0.01f); assertEquals(end[end.size - 1], next[2], 0.01f)
            }
            val speed = pieces.map { PathMeasure(it.path, false).length / it.duration }
            assertTrue("eases in and out: $speed", speed[1] > speed[0] && speed[1] > speed[2])
            val (first, last) = paths.first() to paths.last()
            val (x0, y0) = first[1] to first[2]; val (x1, y1) = last[last.size - 2] to last[last.size - 1]
            assertTrue("upward", y1 < y0 - h / 3)
            for (p in listOf(x0, x1)) assertTrue(p in 0f..w.toFloat())
            for (p in listOf(y0, y1)) assertTrue(p in 0f..h.toFloat())
        }
        svc.stop()
        assertFalse(AppState.running); assertEquals(0, AppState.leftSeconds)
        seconds(31)
        assertEquals(36, gestures(svc).size)
    }

    @Test
    fun theBallKeepsAnOpaqueFillOnEveryDraw() {
        ShadowSettings.setCanDrawOverlays(true)
        connect(); showBall()
        val v = ball(); val lp = v.layoutParams
        v.layout(0, 0, lp.width, lp.height)
        // A pixel of the fill below the icon, on a transparent bitmap.
        fun fill() = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888)
            .also { v.draw(Canvas(it)) }.getPixel(lp.width / 2, lp.height * 3 / 4)
        val stopped = fill()
        assertEquals(0xFF, Color.alpha(stopped)); assertEquals(stopped, fill())
        tap(v)
        val running = fill()
        assertEquals(0xFF, Color.alpha(running)); assertNotEquals(stopped, running); assertEquals(running, fill())
    }

    @Test
    fun unbindingStopsEverything() {
        val svc = connect(); svc.start()
        svc.onUnbind(Intent())
        assertFalse(AppState.running); assertFalse(AppState.serviceEnabled)
        assertNull(SwipeAccessibilityService.instance)
    }

    @Test
    fun tappingTheBallTogglesTheLoopAndItsIcon() {
        ShadowSettings.setCanDrawOverlays(true)
        connect(); showBall()
        tap(ball())
        assertTrue(AppState.running); assertTrue(ballRunning(ball()))
        tap(ball())
        assertFalse(AppState.running); assertFalse(ballRunning(ball()))
    }

    @Test
    fun tappingTheBallWithoutTheServiceSendsToAccessibilitySettings() {
        ShadowSettings.setCanDrawOverlays(true)
        connect(enabled = false); showBall()
        tap(ball())
        assertFalse(AppState.running)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("accessibility service"))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun withoutOverlayPermissionTheBallServiceStopsItself() {
        val c = showBall()
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        assertTrue(wm.views.isEmpty()); assertFalse(AppState.ballVisible)
    }

    @Test
    fun theBallWindowIsAddedOnceHoweverOftenStarted() {
        ShadowSettings.setCanDrawOverlays(true)
        showBall().startCommand(0, 2).startCommand(0, 3)
        assertEquals(1, wm.views.size); assertTrue(AppState.ballVisible); assertTrue(AppPrefs.ballVisible)
    }

    @Test
    fun draggingMovesClampsAndSavesTheBallWithoutTapping() {
        ShadowSettings.setCanDrawOverlays(true)
        connect(); val c = showBall()
        val v = ball(); val lp = v.layoutParams as WindowManager.LayoutParams
        val screenW = app.resources.displayMetrics.widthPixels
        val (x0, y0) = lp.x to lp.y
        touch(v, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(v, MotionEvent.ACTION_MOVE, 10f, -30f)
        assertEquals(x0, lp.x); assertEquals(y0 - 40, lp.y)
        touch(v, MotionEvent.ACTION_MOVE, 5000f, -30f)
        assertEquals(screenW - lp.width, lp.x)
        touch(v, MotionEvent.ACTION_UP, 5000f, -30f)
        assertFalse(AppState.running)
        assertEquals(lp.x, AppPrefs.ballX); assertEquals(lp.y, AppPrefs.ballY)
        c.destroy(); assertTrue(wm.views.isEmpty())
        showBall()
        val again = ball().layoutParams as WindowManager.LayoutParams
        assertEquals(AppPrefs.ballX, again.x); assertEquals(AppPrefs.ballY, again.y)
    }

    @Test
    fun removingTheBallStopsTheLoop() {
        ShadowSettings.setCanDrawOverlays(true)
        val svc = connect(); val c = showBall()
        svc.start()
        c.destroy()
        assertFalse(AppState.running); assertFalse(AppState.ballVisible)
    }

    @Test
    fun screenOffPausesOnlyWhenTheSettingIsOn() {
        val svc = connect(); svc.start()
        AppState.leftSeconds = 30
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); seconds(5)
        assertEquals(30, AppState.leftSeconds)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT)); seconds(5)
        assertEquals(25, AppState.leftSeconds)

        AppPrefs.updatePauseOnScreenOff(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); seconds(5)
        assertEquals(20, AppState.leftSeconds)
    }
}
