/*
 * Places a BallView in a floating overlay window and turns its touch stream into either a tap
 * callback or a move. show builds the LayoutParams, positions them from AppPrefs or a default
 * spot, and adds the view. handleTouch then changes that same params object during a drag and
 * pushes it with updateViewLayout; a finished drag is saved back to AppPrefs. params also serves
 * as the shown flag, so show and hide are idempotent and touches that arrive while the ball is
 * hidden are ignored.
 */
package com.dratelix.autoswipe

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import kotlin.math.abs

/**
 * 悬浮球控制器。
 *
 * 负责悬浮球的完整生命周期：
 *  - show()/hide()：向 WindowManager 添加/移除全局悬浮视图
 *  - 支持拖动 + 记忆最后位置
 *  - 单击经 [onTap] 回调通知上层
 *  - 通过 [setRunning] 切换运行态显示
 *
 * 销毁时应调用 hide() 释放 WindowManager 句柄。
 */
class BallController(
    private val ctx: Context,
    /** 单击回调。 */
    private val onTap: () -> Unit
) {
    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val density = ctx.resources.displayMetrics.density
    /**
     * The ball's side length in pixels is 58dp, truncated; for example, 159 px at density 2.75.
     */
    private val sizePx = (58 * density).toInt()

    private val view = BallView(ctx)

    /**
     * Non-null exactly while the view is attached; show, hide and handleTouch all branch on it.
     */
    private var params: WindowManager.LayoutParams? = null

    // --- 拖动状态 ---
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * Window position captured at ACTION_DOWN; each move adds the total finger offset to this
     * snapshot rather than to the current position.
     */
    private var startX = 0
    private var startY = 0
    private var dragging = false
    /** 拖动阈值：区分“单击”与“拖动移位”。 */
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop

    /**
     * 显示悬浮球。必须在具备悬浮窗权限的前提下调用，否则 WindowManager 添加会抛异常。
     *
     * @return 成功附加返回 true；失败返回 false（未抛异常，便于上层输出日志/提示）
     */
    fun show(): Boolean {
        if (params != null) return true // 已显示，幂等
        // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside the ball through to it.
        val lp = WindowManager.LayoutParams(
            sizePx, sizePx,
            overlayType(),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )
        lp.gravity = Gravity.TOP or Gravity.START
        // 初始位置：优先记忆坐标，否则靠右、约 66% 屏高处
        val (screenW, screenH) = screenSize()
        // The default spot is 10dp from the right edge; for example, 1080 − 159 − 27 = 894 px at
        // density 2.75.
        val dx = screenW - sizePx - (10 * density).toInt()
        val dy = (screenH * 0.66f).toInt()
        // Saved coordinates are clamped as well, because the current screen bounds may be smaller
        // than when they were stored.
        lp.x = clamp(if (AppPrefs.ballX >= 0) AppPrefs.ballX else dx, 0, screenW - sizePx)
        lp.y = clamp(if (AppPrefs.ballY >= 0) AppPrefs.ballY else dy, 0, screenH - sizePx)
        view.setOnTouchListener { _, event -> handleTouch(event) }
        return try {
            wm.addView(view, lp)
            // params is assigned only after addView succeeds, so a failed show leaves the
            // controller hidden and show can be tried again.
            params = lp
            true
        } catch (_: Exception) {
            // 权限被撤销或服务状态异常时安全退出
            false
        }
    }

    /**
     * 移除悬浮球，释放 WindowManager 句柄。
     *
     * 安全：未 show 过直接返回；removeView 本身可能因窗口已被移除等原因抛出，
     * 此处用 runCatching 兜底，避免异常向上传播。
     */
    fun hide() {
        if (params == null) return
        runCatching { wm.removeView(view) }
        params = null
    }

    /** 通知悬浮球运行状态变化。 */
    fun setRunning(v: Boolean) {
        view.setRunning(v)
    }

    // ---- 触摸：单击 vs 拖动 ----
    private fun handleTouch(event: MotionEvent): Boolean {
        val lp = params ?: return false
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX; downRawY = event.rawY
                startX = lp.x; startY = lp.y
                dragging = false
                view.setPressedState(true)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // Once movement exceeds the touch slop on either axis, the gesture stays a drag
                // until release, even if the finger returns to its start.
                if (!dragging && (abs(dx) > slop || abs(dy) > slop)) dragging = true
                if (dragging) {
                    val (screenW, screenH) = screenSize()
                    // Keeps the whole ball on screen; for example, dragging far to the right stops
                    // at screenW − sizePx.
                    lp.x = clamp(startX + dx.toInt(), 0, screenW - sizePx)
                    lp.y = clamp(startY + dy.toInt(), 0, screenH - sizePx)
                    runCatching { wm.updateViewLayout(view, lp) }
                }
                true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view.setPressedState(false)
                // Only a drag saves the position; a CANCEL without a drag neither saves nor taps.
                if (dragging) AppPrefs.saveBallPos(lp.x, lp.y)
                else if (event.actionMasked == MotionEvent.ACTION_UP) onTap()
                dragging = false
                true
            }
            else -> false
        }
    }

    // ---- 工具 ----
    private fun screenSize(): Pair<Int, Int> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Uses the maximum window bounds on API 30 and later, and the real display metrics
            // below that.
            val b: Rect = wm.maximumWindowMetrics.bounds
            Pair(b.width(), b.height())
        } else {
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(dm)
            Pair(dm.widthPixels, dm.heightPixels)
        }
    }

    /**
     * When hi is not above lo, for example when the ball is larger than the screen span, returns
     * lo instead of calling coerceIn with an empty or single-point range.
     */
    private fun clamp(v: Int, lo: Int, hi: Int): Int =
        if (hi > lo) v.coerceIn(lo, hi) else lo

    private fun overlayType(): Int {
        // Always the application overlay type, which needs the draw-over-other-apps permission at
        // addView time.
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    }
}
