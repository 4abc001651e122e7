/*
 * Draws a looping loading indicator: a tinted ring that spins, a tinted drawable that pulses in
 * size above the centre, and a line of text below it that cycles through four strings. Three
 * infinite 800 ms animators start in the constructor. The rotation animator updates its angle
 * inline, while ScaleUpdateListener and TextUpdateListener write sunScale and currentText back
 * into this view. Every animator calls postInvalidate so onDraw repaints with the new values. The
 * fade animator runs only after startFade, taking all three alphas to zero over 125 ms.
 * cancelAnimations stops the looping animators but not the fade.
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

import com.free.vpn.mango.proxy.unblock.R

class LoadingAnimationView3 : View {
    /**
     * Starts as text1 so there is something to draw before the first text frame;
     * TextUpdateListener then replaces it on every frame.
     */
    var currentText = context.getString(R.string.location_loading_1)
    /**
     * Kept internal so TextUpdateListener can read the four texts it chooses between.
     */
    internal val text0 = context.getString(R.string.location_loading_0)
    internal val text1 = context.getString(R.string.location_loading_1)
    internal val text2 = context.getString(R.string.location_loading_2)
    internal val text3 = context.getString(R.string.location_loading_3)

    private var rotationAngle = 0f
    /**
     * Set by ScaleUpdateListener and applied in onDraw as a canvas scale; it stays between 0.6 and
     * 1.1.
     */
    internal var sunScale = 1f
    /**
     * The alphas range from 1 down to 0 and are multiplied by 255 in onDraw; only the fade
     * animator lowers them.
     */
    private var textAlpha = 1f
    private var sunAlpha = 1f
    private var ringAlpha = 1f

    /**
     * Half the side of the square box that the ring is placed and rotated in, in pixels; it also
     * adds extra gap below the centre for the text.
     */
    private val halfSize: Float = 60f
    private var progressSun: Drawable
    private var ringDrawable: Drawable
    private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textBounds = Rect()

    private var rotationAnimator: ValueAnimator
    private var scaleAnimator: ValueAnimator
    private var textAnimator: ValueAnimator
    private var fadeOutAnimator: ValueAnimator
    /**
     * One tint shared by the ring, the pulsing drawable and the text.
     */
    private val tintColor = Color.parseColor("#4D5733")
    /**
     * Pixels by which the ring and the pulsing drawable are moved up and the text is moved down.
     */
    private val verticalOffset = 40f

    /**
     * The animators are started here, so the loop runs from construction onward rather than from
     * when the view is attached.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        progressSun = context.resources.getDrawable(R.drawable.bg_loading_scale)
        // Bounds stay at the intrinsic size at the origin; onDraw places the drawable by
        // translating the canvas.
        progressSun.setBounds(0, 0, progressSun.intrinsicWidth, progressSun.intrinsicHeight)

        ringDrawable = context.resources.getDrawable(R.drawable.bg_loading_circular)
        ringDrawable.setBounds(0, 0, ringDrawable.intrinsicWidth, ringDrawable.intrinsicHeight)
        ringDrawable.setTint(tintColor)

        progressSun.setTint(tintColor)

        // One full turn every 800 ms: fraction 0.25 gives 90 degrees.
        rotationAnimator = ObjectAnimator.ofFloat(0f, 1f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                val fraction = it.animatedFraction
                rotationAngle = fraction * 360f
                postInvalidate()
            }
        }.also { it.start() }

        scaleAnimator = ObjectAnimator.ofFloat(0f, 1f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            // With a split of 0.4, the drawable grows for the first 320 ms and shrinks for the
            // remaining 480 ms.
            addUpdateListener(ScaleUpdateListener(0.4f, this@LoadingAnimationView3))
        }.also { it.start() }

        textAnimator = ObjectAnimator.ofFloat(0f, 1f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            // Splits at 0.25, 0.5 and 0.75 show each of the four texts for 200 ms per cycle.
            addUpdateListener(
                TextUpdateListener(
                    0.25f,
                    0.5f,
                    0.75f,
                    this@LoadingAnimationView3
                )
            )
        }.also { it.start() }

        // Has no repeat and is not started here; at fraction 0.5 (about 62 ms) every alpha is 0.5,
        // which onDraw turns into 127.
        fadeOutAnimator = ObjectAnimator.ofFloat(0f, 1f).apply {
            duration = 125
            interpolator = LinearInterpolator()
            addUpdateListener {
                val fraction = it.animatedFraction
                textAlpha = 1f - fraction
                sunAlpha = 1f - fraction
                ringAlpha = 1f - fraction
                postInvalidate()
            }
        }
    }

    /**
     * Drawing keeps using the last angle, scale and text, so the view freezes rather than clears.
     */
    fun cancelAnimations() {
        rotationAnimator.cancel()
        scaleAnimator.cancel()
        textAnimator.cancel()
    }

    /**
     * Does not stop the looping animators, so the ring keeps spinning while it fades.
     */
    fun startFade() {
        fadeOutAnimator.start()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.let {
            ringDrawable?.apply {
                alpha = (ringAlpha * 255).toInt()

                // Each save is paired with restoreToCount in a finally block, so these
                // translations and the rotation cannot carry over into the drawable or text drawn
                // later.
                val outerSave = canvas.save()
                canvas.translate(0f, -verticalOffset)
                try {
                    // Centres a box of 2 * halfSize on the canvas: a 400 x 400 canvas gives left =
                    // top = 140.
                    val left = canvas.width / 2f - halfSize
                    val top = canvas.height / 2f - halfSize
                    val saveCount = canvas.save()
                    canvas.translate(left, top)
                    try {
                        val rotateSave = canvas.save()
                        // Rotates about the box centre (60, 60) in translated coordinates, so the
                        // box spins in place.
                        canvas.rotate(rotationAngle, halfSize, halfSize)
                        try {
                            ringDrawable?.draw(canvas)
                        } finally {
                            canvas.restoreToCount(rotateSave)
                        }
                    } finally {
                        canvas.restoreToCount(saveCount)
                    }
                } finally {
                    canvas.restoreToCount(outerSave)
                }
            }

            progressSun.apply {
                alpha = (sunAlpha * 255).toInt()

                val outerSave = canvas.save()
                canvas.translate(0f, -verticalOffset)
                try {
                    val scaleSave = canvas.save()
                    // Scales about the canvas centre, so the drawable grows and shrinks in place
                    // instead of drifting toward the origin.
                    canvas.scale(
                        sunScale,
                        sunScale,
                        (canvas.width / 2).toFloat(),
                        (canvas.height / 2).toFloat()
                    )
                    try {
                        // intrinsicWidth / 2 is integer division, so an 81 px width gives 40.
                        val left = canvas.width / 2f - progressSun.intrinsicWidth / 2
                        val top = canvas.height / 2f - progressSun.intrinsicHeight / 2
                        val saveCount = canvas.save()
                        canvas.translate(left, top)
                        try {
                            progressSun?.draw(canvas)
                        } finally {
                            canvas.restoreToCount(saveCount)
                        }
                    } finally {
                        canvas.restoreToCount(scaleSave)
                    }
                } finally {
                    canvas.restoreToCount(outerSave)
                }
            }

            // Vẽ chữ loading
            textPaint.getTextBounds(text3, 0, text3.length, textBounds)
            // The width is measured from text3, not currentText, so the left edge stays fixed as
            // the text changes. The baseline for a 400 px height and 20 px text height is 200 + 10
            // + 40 + 60 = 310.
            val textX = width / 2f - textBounds.width() / 2
            val textY = height / 2f + textBounds.height() / 2 + verticalOffset + halfSize

            val saveCount = canvas.save()
            canvas.translate(textX, textY)
            try {
                textPaint.apply {
                    // 16sp is converted to pixels with the current display metrics on every draw.
                    textSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        16f,
                        context.resources.displayMetrics
                    )
                    color = tintColor
                    alpha = (textAlpha * 255).toInt()
                }

                // The text is drawn at the translated origin, where y is the baseline.
                canvas.drawText(currentText, 0f, 0f, textPaint)
            } finally {
                canvas.restoreToCount(saveCount)
            }
        }
    }
}
