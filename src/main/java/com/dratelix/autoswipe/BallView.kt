/*
 * Draws the ball by hand in onDraw from two flags, running and pressed. Each setter redraws only
 * when its value actually changes. The radius comes from the view's smaller side, so every shape
 * scales with the view. A gradient disc, a faint outline, and a play or pause icon are painted in
 * that order, and the shared Paint is reset between these steps.
 */
package com.dratelix.autoswipe

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.min

/**
 * 悬浮球外观：渐变实心球 + 白色图标。停止时是灰色球与三角形播放键，运行时是蓝紫色球与两个竖条暂停键。
 */
@SuppressLint("ViewConstructor")
class BallView(ctx: Context) : View(ctx) {

    private var running = false
    private var pressed = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val icon = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    /**
     * Calling it again with the same value triggers no redraw.
     */
    fun setRunning(v: Boolean) {
        if (running == v) return
        running = v
        invalidate()
    }

    fun setPressedState(v: Boolean) {
        if (pressed == v) return
        pressed = v
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val dm = resources.displayMetrics
        val cx = width / 2f
        val cy = height / 2f
        val scale = if (pressed) 0.94f else 1f
        // For a 48×48 px view at density 2, the radius is 24 − 4 = 20 px, or 18.8 px while
        // pressed.
        val radius = (min(width, height) / 2f - 2f * dm.density) * scale

        // The running and stopped states use different gradient ends.
        val top = if (running) 0xFF4F46E5.toInt() else 0xFF5B6B80.toInt()
        val bottom = if (running) 0xFF3B82F6.toInt() else 0xFF39424F.toInt()

        // 球体（渐变填充）
        paint.style = Paint.Style.FILL
        // Opaque again: the outline below leaves its 0x33 alpha on this paint, which would fade the fill.
        paint.alpha = 0xFF
        // The gradient runs diagonally across the ball's bounding square and is clamped outside
        // it.
        paint.shader = LinearGradient(
            cx - radius, cy - radius, cx + radius, cy + radius,
            intArrayOf(top, bottom), null, Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, radius, paint)
        // Cleared so that the outline after it draws in a plain color, not the gradient.
        paint.shader = null

        // 轻描边，增加质感
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.2f * dm.density
        paint.color = 0x33FFFFFF
        // The stroke is centred 0.7 dp inside the edge with a half-width of 0.6 dp, so it ends 0.1
        // dp inside the fill and is not clipped.
        canvas.drawCircle(cx, cy, radius - 0.7f * dm.density, paint)

        // Reset on every draw, so the icon always paints solid white.
        icon.style = Paint.Style.FILL
        icon.color = Color.WHITE

        if (running) {
            // 暂停：双竖条
            val barW = radius * 0.15f
            val barH = radius * 0.62f
            val gap = radius * 0.1f
            val corner = radius * 0.06f
            // With radius 20 the values are barW 3, gap 2 and barH 12.4. The bars span cx−4 to
            // cx−1 and cx+1 to cx+4, symmetric about the centre.
            val left1 = cx - gap / 2f - barW
            val top1 = cy - barH / 2f
            canvas.drawRoundRect(RectF(left1, top1, left1 + barW, top1 + barH), corner, corner, icon)
            val left2 = cx + gap / 2f
            canvas.drawRoundRect(RectF(left2, top1, left2 + barW, top1 + barH), corner, corner, icon)
        } else {
            // 播放：向右三角，整体略向右偏移以视觉居中
            val size = radius * 0.46f
            // With radius 20, the base sits at cx−3.4 and the tip at cx+5.8. The triangle is 12 px
            // tall.
            val tx = cx - size / 2f + radius * 0.06f
            val path = Path().apply {
                moveTo(tx, cy - radius * 0.6f / 2f)
                lineTo(tx, cy + radius * 0.6f / 2f)
                lineTo(tx + size, cy)
                close()
            }
            canvas.drawPath(path, icon)
        }
    }
}
