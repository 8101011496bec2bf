/*
 * Draws the whole animated scene from one phase value t between 0 and 1. A looping linear animator
 * updates t, and onDraw hands it through the shared field to helpers for the ring, the water, the
 * boat with its caster, and a leaping fish. Every size is scaled from s, the smaller view side, so
 * proportions hold at any aspect ratio. Paths and the oval rect are fields that each helper resets
 * and rebuilds on every frame.
 */
package ru.jallevia.klev

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Лёгкая заставка‑анимация: лодка качается на 2D‑волнах, рыбак забрасывает удочку,
 * кольцо прогресса вращается. Анимация (цикл 2,4 с) идёт, пока view прикреплена к окну.
 */
class CastSplashView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Non-null only while attached; the null check in onAttachedToWindow keeps a repeated attach
     * from starting a second animator.
     */
    private var animator: ValueAnimator? = null
    /**
     * Written by the animator's update listener and read by every draw helper, so all motions
     * share one clock.
     */
    private var t = 0f

    /**
     * Colors are ARGB literals; a top byte below FF, as in foam, line and ring, makes that paint
     * translucent.
     */
    private val water = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFF14B8A6.toInt()
    }
    private val waterDeep = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFF0F766E.toInt()
    }
    private val foam = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3.2f
        strokeCap = Paint.Cap.ROUND
        color = 0xCCE0F7F5.toInt()
    }
    private val boat = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFFB45309.toInt()
    }
    private val boatTrim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFFF59E0B.toInt()
    }
    private val body = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFF0F172A.toInt()
    }
    private val skin = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFFFBBF24.toInt()
    }
    private val rod = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4.5f
        strokeCap = Paint.Cap.ROUND
        color = 0xFF334155.toInt()
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.2f
        strokeCap = Paint.Cap.ROUND
        color = 0xE2FFFFFF.toInt()
    }
    private val lure = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFFEF4444.toInt()
    }
    private val fish = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFF38BDF8.toInt()
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 5f
        strokeCap = Paint.Cap.ROUND
        // Fits in Int as written, so no toInt is needed; alpha 0x55 gives the dim track beneath
        // ringHi.
        color = 0x552DD4BF
    }
    private val ringHi = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 5f
        strokeCap = Paint.Cap.ROUND
        color = 0xFF2DD4BF.toInt()
    }

    /**
     * Reused on every frame; each helper calls reset before building its shape.
     */
    private val waveP = Path()
    private val boatP = Path()
    private val fishP = Path()
    private val ov = RectF()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 2400L
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    // animatedFraction starts again from 0 on each repeat, so t falls from near 1
                    // back to 0 at every loop boundary.
                    t = animatedFraction
                    // Without this redraw request the new t would never reach the screen.
                    invalidate()
                }
                start()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the listener from invalidating a detached view, and clearing the field
        // lets the next attach build a new animator.
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Clamped to 1 so a zero-size pass cannot make s zero, since drawWaves divides x by s.
        val w = width.toFloat().coerceAtLeast(1f)
        val h = height.toFloat().coerceAtLeast(1f)

        val cx = w * 0.5f
        // For example, a 1080 x 600 view gives s = 600, ring radius 252 and a centre at (540,
        // 312).
        val s = minOf(w, h)
        val cy = h * 0.52f

        val r = s * 0.42f
        ov.set(cx - r, cy - r, cx + r, cy + r)
        // A dim full circle, then a 78-degree highlight whose start angle turns once per loop; at
        // t = 0.25 it spans 90 to 168 degrees.
        canvas.drawArc(ov, 0f, 360f, false, ring)
        val sweep = 360f * t
        canvas.drawArc(ov, sweep, 78f, false, ringHi)

        canvas.save()
        // The water block heaves by up to 1.2% of s once per loop, and save/restore keeps that
        // offset off the boat and fish.
        val waveDy = sin(t * PI.toFloat() * 2f) * s * 0.012f
        canvas.translate(0f, waveDy)
        drawWaves(canvas, w, h, s, baseY = cy + s * 0.08f)
        canvas.restore()

        canvas.save()
        // The bob of 6 px and the roll of 3.2 degrees are unscaled; sin and cos are a quarter loop
        // apart, so the roll peaks while the bob passes zero.
        val bob = sin(t * PI.toFloat() * 2f) * 6f
        val roll = cos(t * PI.toFloat() * 2f) * 3.2f
        // Moves the origin to the boat centre, so drawBoat and drawCaster work in local
        // coordinates and inherit bob and roll.
        canvas.translate(cx, cy + bob)
        canvas.rotate(roll)
        drawBoat(canvas, s)
        drawCaster(canvas, s)
        canvas.restore()

        // Drawn after restore, so the fish ignores the boat's motion.
        drawFishSplash(canvas, cx, cy, s)
    }

    /**
     * Each layer is a closed polygon: bottom-left corner, up to the sampled sine, along it, then
     * down to the bottom-right corner, then filled.
     */
    private fun drawWaves(canvas: Canvas, w: Float, h: Float, s: Float, baseY: Float) {
        waveP.reset()
        waveP.moveTo(0f, h)
        waveP.lineTo(0f, baseY)
        val amp = s * 0.028f
        // Samples every 6% of s; the loop runs one step past w so the surface reaches the right
        // edge before the closing line.
        val step = s * 0.06f
        var x = 0f
        while (x <= w + step) {
            // The back crests travel left and the front ones right, at different rates, so the two
            // layers slide past each other.
            val y = baseY + sin((x / s) * 6f + t * PI.toFloat() * 4f) * amp
            waveP.lineTo(x, y)
            x += step
        }
        waveP.lineTo(w, h)
        waveP.close()
        canvas.drawPath(waveP, waterDeep)

        waveP.reset()
        // The front layer sits 3.5% of s higher and is painted over the back one, so the darker
        // water shows only where its crests rise above it.
        val base2 = baseY - s * 0.035f
        waveP.moveTo(0f, h)
        waveP.lineTo(0f, base2)
        x = 0f
        while (x <= w + step) {
            val y = base2 + sin((x / s) * 5f - t * PI.toFloat() * 3f) * amp * 0.85f
            waveP.lineTo(x, y)
            x += step
        }
        waveP.lineTo(w, h)
        waveP.close()
        canvas.drawPath(waveP, water)

        x = s * 0.08f
        while (x < w - s * 0.08f) {
            // Uses the same formula as the front surface, so each foam dash rides on it; dashes
            // are 14% of s apart and stay 8% of s from each edge.
            val y = base2 + sin((x / s) * 5f - t * PI.toFloat() * 3f) * amp * 0.85f
            canvas.drawLine(x, y, x + s * 0.05f, y - 1f, foam)
            x += s * 0.14f
        }
    }

    private fun drawBoat(canvas: Canvas, s: Float) {
        boatP.reset()
        boatP.moveTo(-s * 0.22f, s * 0.04f)
        // The hull's lower edge bulges down toward a control point 0.14 s below the origin, and
        // the trim bar straddles the origin line.
        boatP.quadTo(-s * 0.02f, s * 0.14f, s * 0.26f, s * 0.03f)
        boatP.lineTo(s * 0.22f, -s * 0.01f)
        boatP.quadTo(0f, s * 0.04f, -s * 0.18f, -s * 0.02f)
        boatP.close()
        canvas.drawPath(boatP, boat)
        canvas.drawRoundRect(-s * 0.12f, -s * 0.035f, s * 0.12f, s * 0.01f, 8f, 8f, boatTrim)
    }

    private fun drawCaster(canvas: Canvas, s: Float) {
        // Negative y is up, so the body and head sit above the deck.
        canvas.drawRoundRect(-s * 0.035f, -s * 0.16f, s * 0.035f, -s * 0.02f, 10f, 10f, body)
        canvas.drawCircle(0f, -s * 0.195f, s * 0.028f, skin)

        val armLen = s * 0.08f
        val cyc = t
        // Угол руки: замах назад, резкий бросок вперёд, плавный возврат
        val armAng = when {
            // For example, t = 0.35 is in the throw: -35 + 0.5 * 105 = 17.5 degrees; after 0.42
            // the arm eases linearly from 70 to 45 degrees at t = 1.
            cyc < 0.28f -> -55f + (cyc / 0.28f) * 20f
            cyc < 0.42f -> -35f + ((cyc - 0.28f) / 0.14f) * 105f
            else -> {
                val k = ((cyc - 0.42f) / 0.58f).coerceIn(0f, 1f)
                70f - k * 25f
            }
        }
        canvas.save()
        // Shoulder pivot; the rod and line are drawn in the rotated arm frame, so they swing with
        // the arm.
        canvas.translate(s * 0.02f, -s * 0.12f)
        canvas.rotate(armAng)
        canvas.drawRoundRect(0f, -s * 0.012f, armLen, s * 0.012f, 6f, 6f, skin)
        canvas.drawLine(s * 0.06f, 0f, s * 0.28f, -s * 0.02f, rod)
        val rodTipX = s * 0.28f
        val rodTipY = -s * 0.02f

        // The line appears at 0.38, before the throw ends at 0.42.
        if (cyc >= 0.38f) {
            val kk = ((cyc - 0.38f) / 0.62f).coerceIn(0f, 1f)
            val lx = rodTipX + kk * s * 0.34f
            // At kk = 0.5 the lure is 0.17 s past the tip and 0.10 s further along the frame's +y
            // axis.
            val ly = sin(kk * PI.toFloat()) * s * 0.12f + rodTipY - kk * s * 0.04f
            canvas.drawLine(rodTipX, rodTipY, lx, ly, line)
            canvas.drawCircle(lx, ly, s * 0.012f, lure)
        } else {
            // Before the cast the lure rests at the rod tip.
            canvas.drawCircle(rodTipX, rodTipY, s * 0.010f, lure)
        }
        canvas.restore()
    }

    private fun drawFishSplash(canvas: Canvas, cx: Float, cy: Float, s: Float) {
        // The 0.35 shift places the leap (p from 0.15 to 0.55) at t 0.8 to 1 and 0 to 0.2, across
        // the loop restart.
        val p = (t + 0.35f) % 1f
        if (p < 0.15f || p > 0.55f) return
        // Across the leap the fish moves 0.22 s right, rises up to 0.16 s along a sine arc, and
        // tilts from -25 to +25 degrees.
        val k = (p - 0.15f) / 0.40f
        val fx = cx + s * (0.18f + k * 0.22f)
        val fy = cy + s * 0.12f - sin(k * PI.toFloat()) * s * 0.16f
        val ang = -25f + k * 50f
        canvas.save()
        canvas.translate(fx, fy)
        canvas.rotate(ang)
        val fr = s * 0.055f
        fishP.reset()
        fishP.moveTo(-fr, 0f)
        fishP.quadTo(0f, -fr * 0.7f, fr * 0.7f, 0f)
        fishP.quadTo(0f, fr * 0.7f, -fr, 0f)
        fishP.close()
        canvas.drawPath(fishP, fish)
        fishP.reset()
        // The tail triangle overlaps the body's +x end.
        fishP.moveTo(fr * 0.55f, 0f)
        fishP.lineTo(fr * 1.15f, -fr * 0.55f)
        fishP.lineTo(fr * 1.15f, fr * 0.55f)
        fishP.close()
        canvas.drawPath(fishP, fish)
        canvas.restore()
    }
}
