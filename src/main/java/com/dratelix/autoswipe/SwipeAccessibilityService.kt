package com.dratelix.autoswipe

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Path
import android.graphics.PathMeasure
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import androidx.core.content.ContextCompat
import kotlin.random.Random

/**
 * 翻页服务：开着循环时每隔 2–30 秒随机一次，替手指从下往上滑一下。
 * 只派发手势，不读屏幕内容；悬浮球和首页只通过 [start] / [stop] / [toggleLoop] 驱动它。
 */
class SwipeAccessibilityService : AccessibilityService() {

    private val handler = Handler(Looper.getMainLooper())
    /** 本轮间隔（秒），落地后记进 lastGapSeconds。 */
    private var gap = 0
    private var screenOff = false
    private var receiver: BroadcastReceiver? = null

    /** 每秒一拍：倒数到 0 就滑一次并换下一个间隔；息屏暂停时原地不动。 */
    private val tick = object : Runnable {
        override fun run() {
            if (!AppState.running) return
            if (!(screenOff && AppPrefs.pauseOnScreenOff)) {
                AppState.leftSeconds -= 1
                if (AppState.leftSeconds <= 0) {
                    swipeUp()
                    AppState.swipeCount += 1
                    AppState.lastGapSeconds = gap
                    nextGap()
                }
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        AppState.serviceEnabled = true
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_OFF -> screenOff = true
                    Intent.ACTION_USER_PRESENT -> screenOff = false
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        ContextCompat.registerReceiver(this, r, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiver = r
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        shutdown()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    /** 关掉无障碍开关就彻底停下。 */
    private fun shutdown() {
        stop()
        receiver?.let { runCatching { unregisterReceiver(it) } }
        receiver = null
        if (instance === this) instance = null
        AppState.serviceEnabled = false
    }

    fun start() {
        handler.removeCallbacks(tick)
        AppState.running = true
        AppState.swipeCount = 0
        AppState.lastGapSeconds = 0
        nextGap()
        handler.postDelayed(tick, 1000)
        BallService.instance?.setRunning(true)
    }

    fun stop() {
        handler.removeCallbacks(tick)
        AppState.running = false
        AppState.leftSeconds = 0
        BallService.instance?.setRunning(false)
    }

    fun toggleLoop() {
        if (AppState.running) stop() else start()
    }

    private fun nextGap() {
        gap = Random.nextInt(2, 31)
        AppState.leftSeconds = gap
    }

    /**
     * 一笔上滑：起点每次小幅漂移，轨迹略弯，共 380–640 ms；先慢、中间快、收尾缓。
     * 弯线切成三段接成同一笔（手指从头按到尾）：首尾各 15% 的路程各用 30% 的时间，中间 70% 只用 40%。
     */
    private fun swipeUp() {
        val dm = resources.displayMetrics
        val w = dm.widthPixels.toFloat()
        val h = dm.heightPixels.toFloat()
        val x = w * (0.5f + (Random.nextFloat() - 0.5f) * 0.16f)
        val fromY = h * (0.72f + Random.nextFloat() * 0.08f)
        val toY = h * (0.22f + Random.nextFloat() * 0.08f)
        val path = Path().apply {
            moveTo(x, fromY)
            quadTo(x + w * (Random.nextFloat() - 0.5f) * 0.1f, (fromY + toY) / 2f,
                x + w * (Random.nextFloat() - 0.5f) * 0.04f, toY)
        }
        val total = Random.nextLong(380, 641)
        val measure = PathMeasure(path, false)
        val marks = floatArrayOf(0f, measure.length * 0.15f, measure.length * 0.85f, measure.length)
        val times = longArrayOf(total * 3 / 10, total - 2 * (total * 3 / 10), total * 3 / 10)
        // 下一段在上一段完成时接上；最后一段才抬手。
        fun piece(i: Int, prev: GestureDescription.StrokeDescription?) {
            val segment = Path().also { measure.getSegment(marks[i], marks[i + 1], it, true) }
            val last = i == times.size - 1
            val stroke = prev?.continueStroke(segment, 0, times[i], !last)
                ?: GestureDescription.StrokeDescription(segment, 0, times[i], true)
            dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(),
                if (last) null else object : GestureResultCallback() {
                    override fun onCompleted(gestureDescription: GestureDescription?) = piece(i + 1, stroke)
                }, null)
        }
        piece(0, null)
    }

    companion object {
        @Volatile
        var instance: SwipeAccessibilityService? = null
            private set

        /** 本服务是否已在系统的无障碍设置里打开。 */
        fun isEnabled(ctx: Context): Boolean {
            val list = Settings.Secure.getString(ctx.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            val me = ComponentName(ctx, SwipeAccessibilityService::class.java)
            return list.split(':').any { ComponentName.unflattenFromString(it) == me }
        }

        fun canOverlay(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)
    }
}
