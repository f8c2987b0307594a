/*
 * Keeps the floating control ball on screen for as long as this started service runs, and removes
 * it when the service is destroyed. Each start request goes to showBall, which creates the
 * BallController only once and stops the service if the overlay cannot be shown. A tap on the ball
 * toggles the loop of SwipeAccessibilityService when that service is live and enabled. Otherwise
 * the tap sends the user to the accessibility settings. The static instance lets callers reach the
 * running service and lets start skip a repeat request.
 */
package com.dratelix.autoswipe

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.provider.Settings
import android.widget.Toast
import com.dratelix.autoswipe.ui.tr

/**
 * 悬浮控制球的容器服务。
 * 真正负责翻页的是 [SwipeAccessibilityService]；点击球只是切换它的翻页循环。
 */
class BallService : Service() {

    /**
     * Null while no ball is shown. showBall uses it to avoid building a second controller when
     * another start request arrives.
     */
    private var ball: BallController? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. Every start
     * request, repeated ones included, goes through showBall.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showBall()
        return START_STICKY
    }

    private fun showBall() {
        // A repeat start with the ball already up only sets the visible flag again.
        if (ball != null) {
            AppState.ballVisible = true
            return
        }
        if (!SwipeAccessibilityService.canOverlay(this)) { stopSelf(); return }
        ball = BallController(this) { onBallTap() }.also {
            // This return leaves showBall from inside the inline also block, before the assignment
            // completes. So when show() fails, neither visibility flag is set.
            if (!it.show()) { stopSelf(); ball = null; return }
            // Matches the new ball's icon to the current loop state.
            it.setRunning(AppState.running)
        }
        AppState.ballVisible = true
        AppPrefs.markBallVisible(true)
    }

    fun setRunning(v: Boolean) {
        ball?.setRunning(v)
    }

    private fun onBallTap() {
        val svc = SwipeAccessibilityService.instance
        // The loop is toggled only when an instance exists and the service is reported enabled.
        // Any other case ends in the settings prompt.
        if (svc != null && SwipeAccessibilityService.isEnabled(this)) {
            svc.toggleLoop()
        } else {
            toast(tr("还差一步：请先在系统设置里开启「自动翻页」的无障碍服务",
                "One more step: enable the “AutoSwipe” accessibility service in system settings"))
            openAccessibilitySettings()
        }
    }

    private fun openAccessibilitySettings() {
        try {
            // NEW_TASK is added because a Service, not an Activity, starts this screen.
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            toast(tr("请手动到 系统设置 → 无障碍 中开启「自动翻页」",
                "Please enable “AutoSwipe” in Settings → Accessibility"))
        }
    }

    override fun onDestroy() {
        // Stopping the loop first means swiping does not continue once its control ball is gone.
        SwipeAccessibilityService.instance?.stop()
        ball?.hide()
        ball = null
        // The identity check stops this teardown from clearing an instance that another onCreate
        // has already set.
        if (instance === this) instance = null
        // Only the in-memory flag is reset here. The AppPrefs flag stays as it was.
        AppState.ballVisible = false
        super.onDestroy()
    }

    private fun toast(msg: String) {
        runCatching { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
    }

    companion object {
        /**
         * Marked volatile so that reads on other threads see the latest write.
         */
        @Volatile
        var instance: BallService? = null
            private set

        /** 返回是否已成功启动；startService 抛出异常时返回 false。 */
        fun start(ctx: Context): Boolean {
            // When an instance already exists, no new start request is sent, so the running
            // service gets no further onStartCommand through this method.
            if (instance != null) return true
            return try {
                ctx.startService(Intent(ctx, BallService::class.java))
                // Creation is asynchronous, so instance may still be null right after this returns
                // true.
                true
            } catch (_: Exception) {
                false
            }
        }
        fun stop(ctx: Context) {
            try {
                ctx.stopService(Intent(ctx, BallService::class.java))
            } catch (_: Exception) { }
        }
    }
}
