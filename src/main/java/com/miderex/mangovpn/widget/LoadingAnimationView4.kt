/*
 * Draws a loading indicator from two tinted drawables and one line of text, redrawn from animator
 * callbacks rather than from any outside input. The rotation animator writes rotationAngle and
 * SunScaleUpdateListener writes sunScale, and each posts an invalidate so that onDraw reads the
 * new values. onDraw applies the shared verticalOffset to the ring and the sun, then places the
 * text below both using radius. The attach-state listener ties both repeating animators to the
 * window lifetime. fadeAnimator shares the alpha fields with onDraw.
 */
package com.miderex.mangovpn.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.graphics.withRotation
import androidx.core.graphics.withScale
import androidx.core.graphics.withTranslation

import com.free.vpn.mango.proxy.unblock.R

/**
 * Draws a rotating ring with a pulsing sun on top and a status line below, all shifted up by
 * verticalOffset. Both loops start in init and repeat while the view is on a window.
 */
class LoadingAnimationView4(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Bounds start at (0,0) with the drawable's own size, so onDraw positions it only through
     * canvas translations.
     */
    private val sunDrawable: Drawable =
        context.resources.getDrawable(R.drawable.bg_loading_scale).also {
            it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
        }
    private val circularDrawable: Drawable =
        context.resources.getDrawable(R.drawable.bg_loading_circular).also {
            it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
        }

    /**
     * Degrees in 0..360, taken from the rotation animator's fraction and used as the ring's
     * rotation in onDraw.
     */
    private var rotationAngle = 0f
    /**
     * Uniform scale for the sun, about the canvas centre. SunScaleUpdateListener keeps it between
     * 0.6 and 1.1.
     */
    private var sunScale = 1f
    private var fadeAlpha = 0f
    private var statusText = "Checking order information"

    /**
     * Serves as half the ring's drawn size. It centres the ring, acts as the rotation pivot in
     * ring-local coordinates, and pushes the text further down.
     */
    private val radius = 60f
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textBounds = Rect()
    private val textColor = Color.WHITE
    /**
     * Fractions in 0..1 that onDraw maps to drawable alpha 0..255. Only fadeAnimator lowers them.
     */
    private var circularAlpha = 1f
    private var sunAlpha = 1f
    private val verticalOffset = 40f

    init {
        circularDrawable.setTint(Color.WHITE)
        sunDrawable.setTint(Color.WHITE)

        // The animator runs from 0 to 1 in 800 ms with linear timing, so the angle grows evenly.
        // For example, a fraction of 0.25 gives 90 degrees, and the angle wraps to 0 on each
        // repeat.
        val rotationAnimator = ObjectAnimator.ofFloat(0f, 1f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                rotationAngle = animation.animatedFraction * 360f
                postInvalidate()
            }
        }
        rotationAnimator.start()

        // Same 800 ms linear loop as the rotation. The 0.4 threshold splits each cycle into a
        // growth phase and a shrink phase.
        val sunScaleAnimator = ObjectAnimator.ofFloat(0f, 1f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener(SunScaleUpdateListener(0.4f, this@LoadingAnimationView4))
        }
        sunScaleAnimator.start()

        // Both loops stop while the view is off the window, so they hold neither it nor its
        // context, and run again when it is back.
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The isStarted check keeps a second attach from restarting an animator that is
                // already running.
                if (!rotationAnimator.isStarted) rotationAnimator.start()
                if (!sunScaleAnimator.isStarted) sunScaleAnimator.start()
            }

            override fun onViewDetachedFromWindow(v: View) {
                rotationAnimator.cancel()
                sunScaleAnimator.cancel()
            }
        })

        // When started, this runs once over 125 ms and lowers all three alphas together from 1 to
        // 0. At the halfway fraction 0.5, each drawable is drawn with alpha 127.
        val fadeAnimator = ObjectAnimator.ofFloat(0f, 1f).apply {
            duration = 125
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                val progress = animation.animatedFraction
                fadeAlpha = 1f - progress
                sunAlpha = 1f - progress
                circularAlpha = 1f - progress
                postInvalidate()
            }
        }
    }

    /**
     * The draw order is ring, then sun, then text, so the sun paints over the ring.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) return

        circularDrawable?.apply {
            alpha = (circularAlpha * 255).toInt()
            // On a 400x400 canvas with radius 60, the ring's origin is (140,140) and moves up to
            // (140,100). The rotation pivot (60,60) is then the ring's centre.
            canvas.withTranslation(y = -verticalOffset) {
                withTranslation(
                    (canvas.width / 2f - radius),
                    (canvas.height / 2f - radius)
                ) {
                    withRotation(rotationAngle, radius, radius) {
                        draw(canvas)
                    }
                }
            }
        }

        sunDrawable?.apply {
            alpha = (sunAlpha * 255).toInt()
            canvas.withTranslation(y = -verticalOffset) {
                // Scaling about the unshifted canvas centre, inside the upward shift, keeps the
                // sun centred on the ring as it pulses.
                withScale(sunScale, sunScale, (canvas.width / 2).toFloat(), (canvas.height / 2).toFloat()) {
                    withTranslation(
                        (canvas.width / 2f - sunDrawable.intrinsicWidth / 2),
                        (canvas.height / 2f - sunDrawable.intrinsicHeight / 2)
                    ) {
                        draw(canvas)
                    }
                }
            }
        }

        textPaint.getTextBounds(statusText, 0, statusText.length, textBounds)
        val textX = width / 2f - textBounds.width() / 2
        // verticalOffset is added here, not subtracted, which sets the text baseline a further
        // radius below the point where the ring is centred. For example, with height 400 and a 10
        // px text height, textY is 200+5+40+60 = 305.
        val textY = (height / 2f + textBounds.height() / 2 + verticalOffset + radius)
        canvas.withTranslation((textX), (textY)) {
            textPaint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 10f, context.resources.displayMetrics
            )
            textPaint.color = textColor
            textPaint.alpha = 255
            drawText(statusText, 0f, 0f, textPaint)
        }
    }

    /**
     * Maps the animator fraction to a sun scale that rises and then falls within each cycle, and
     * writes it straight into the view.
     */
    private class SunScaleUpdateListener(
        private val threshold: Float,
        private val view: LoadingAnimationView4
    ) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val progress = animation.animatedFraction
            when {
                // In the growth phase the scale is 0.6 + 0.5*(p/0.4). At p=0.2 it is 0.85, and it
                // reaches 1.1 as p nears 0.4.
                progress < threshold -> {
                    val growthProgress = progress / threshold
                    val sunScale = growthProgress * 0.5f + 0.6f
                    view.sunScale = sunScale
                }
                progress >= threshold -> {
                    // In the shrink phase the scale falls linearly from 1.1 at p=0.4 to 0.6 at
                    // p=1, which matches the next cycle's start value, so the pulse has no jump.
                    val sunScale = 1.1f - (progress - threshold) * 0.5f / (1 - threshold)
                    view.sunScale = sunScale
                }
            }
            view.postInvalidate()
        }
    }
}
