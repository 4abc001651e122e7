/*
 * Draws a horizontal bar that shows the stored premium time from AppPreferences, divided by 60 and
 * by 1000, against a cap of maxHours, with evenly spaced labels beneath it and a mark above the
 * end of the fill. init builds the paint, drawables and labels, then calls updateProgress.
 * updateProgress clamps the stored value and sizes the fill drawable's bounds, so onDraw only has
 * to draw. startCountDown adds time to the stored value and animates remainingHours toward it
 * through ProgressUpdateListener, which recomputes the same fill width on every frame. The running
 * animator is kept on the view so a new start or a detach can cancel it.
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
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import app.data.AppPreferences
import app.data.MemoryDataProvider
import com.free.vpn.mango.proxy.unblock.R
import kotlin.math.min

class CountDownBar : View {

    private var barWidth = 0f
    private var markWidth = 0f
    private var markHeight = 0f
    private var textMarginTop = 0f

    private var markMarginTop = 0f
    private lateinit var progressTotal: Drawable
    private lateinit var progressProgress: Drawable
    private lateinit var progressMark: Drawable
    private lateinit var mPaint: Paint

    /**
     * Reserves room above the bar for the mark; init sets it to the mark height.
     */
    private var topOffset = 0f
    /**
     * Cap on remainingHours in the same units; with stepMinutes of 60, labelCount becomes 5, so
     * the labels read 0m through 300m.
     */
    private var maxHours = 300 // 5h
    private var remainingHours = 0
    private var labelCount = 0
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Kotlin runs all property initializers before this body, even those declared below it, so
     * stepMinutes, unitSuffix, labels and textBounds are ready when init uses them.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private var animator: ValueAnimator? = null

    private val stepMinutes = 60
    private val unitSuffix = "m"
    val labels = mutableListOf<String>()

    // Reused for every text measurement
    private val textBounds = Rect()

    fun init(context: Context) {

        mPaint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            color = Color.WHITE
            textSize = context.resources.getDimension(R.dimen.item_premium_header_countdown_text_size)
        }
        markMarginTop = context.resources.getDimension(R.dimen.item_premium_header_countdown_mark_margin_top)

        barWidth = context.resources.getDimension(R.dimen.item_premium_header_countdown_bar_width)
        context.resources.getDimension(R.dimen.item_premium_header_countdown_height)
        textMarginTop = context.resources.getDimension(R.dimen.item_premium_header_countdown_text_margin_top)

        progressTotal = context.resources.getDrawable(R.drawable.bg_count_down_progress_total, context.theme)
        progressTotal.setBounds(0, 0, barWidth.toInt(), progressTotal.intrinsicHeight)

        progressProgress = context.resources.getDrawable(R.drawable.bg_count_down_progress_progress, context.theme)
        progressProgress.setBounds(0, 0, barWidth.toInt(), progressProgress.intrinsicHeight)

        progressMark = context.resources.getDrawable(R.drawable.ic_progress_mark, context.theme)
        markWidth = context.resources.getDimension(R.dimen.item_premium_header_countdown_mark_width)
        markHeight = context.resources.getDimension(R.dimen.item_premium_header_countdown_mark_height)
        progressMark.setBounds(0, 0, markWidth.toInt(), markHeight.toInt())
        topOffset = context.resources.getDimension(R.dimen.item_premium_header_countdown_mark_height)

        labelCount = maxHours / stepMinutes
        // The inclusive range gives labelCount + 1 labels, one per tick including both ends; the
        // list is appended to, not cleared.
        labels.addAll((0..labelCount).map { "${it * stepMinutes}$unitSuffix" })

        updateProgress()
    }

    fun updateProgress() {
        remainingHours = (AppPreferences.getPremiumServerRemaining() / 60 / 1000).toInt()
        // Clamping and writing the value back keeps the stored time from exceeding the cap.
        if (remainingHours > maxHours) {
            remainingHours = maxHours
            AppPreferences.instance.setPremiumServerTime(maxHours * 60 * 1000L)
        }
        // The filled width is the remaining share of barWidth, e.g. 150 of 300 with a bar width
        // of 200 gives 100 pixels; the float division keeps the share from rounding down to zero.
        progressProgress.setBounds(0, 0, (remainingHours / maxHours.toFloat() * barWidth).toInt(), progressProgress.intrinsicHeight)
        // postInvalidate lets this run off the UI thread.
        postInvalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-reads preferences so the bar matches any time change made while it was detached.
        updateProgress()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the animator so its listener no longer updates a detached view.
        animator?.cancel()
    }

    fun getTextHeight(text: String): Int {
        mPaint.getTextBounds(text, 0, text.length, textBounds)
        return textBounds.height()
    }

    fun getLabelX(index: Int): Float {
        // Each label is centered on its tick: index times barWidth / labelCount is the tick
        // position, minus half the measured text width.
        return (barWidth * index / labelCount - getTextWidth(index) / 2)
    }

    fun getTextWidth(index: Int): Int {
        val label = labels[index]
        mPaint.getTextBounds(label, 0, label.length, textBounds)
        return textBounds.width()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.save()
        // Centers the bar horizontally and pushes it below the mark area plus its margin.
        canvas?.translate((measuredWidth - barWidth) / 2, topOffset + markMarginTop)
        if (canvas != null) progressTotal.draw(canvas)
        if (canvas != null) progressProgress.draw(canvas)

        // drawText takes a baseline, so adding the height of one sample label puts every label's
        // top about textMarginTop below the bar and gives all labels the same baseline.
        val textTop = progressTotal.intrinsicHeight + getTextHeight("0m") + textMarginTop

        for (i in 0..labelCount) {
            canvas?.drawText(
                labels[i],
                getLabelX(i),
                textTop,
                mPaint
            )
        }
        canvas?.restore()

        // Draw progress mark
        canvas?.save()
        // No mark is drawn when nothing remains.
        if (remainingHours > 0) {
            // Works from the untranslated canvas. x is the bar's left edge plus the fill width
            // minus half the mark width, which centers the mark on the fill's end: with a view
            // width of 300, a bar of 200, a mark of 20 and 150 of 300 remaining, x is 50 - 10 +
            // 100 = 140. y is zero because topOffset and markHeight read the same dimension.
            canvas?.translate(((measuredWidth - barWidth) / 2) - (markWidth / 2) + (remainingHours / maxHours.toFloat() * barWidth), topOffset - markHeight)
            if (canvas != null) progressMark.draw(canvas)
        }
        canvas?.restore()
    }


    /**
     * The view saves nothing of its own; progress comes back from preferences in
     * onAttachedToWindow.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)
    }

    companion object {
        fun startCountDown(countDownBar: CountDownBar?, timeInMinutes: Int) {
            // Cancelling first keeps two animators from both writing remainingHours.
            countDownBar?.animator?.cancel()
            // The animation starts from what the bar currently shows, not from the stored value.
            val remainingHours = countDownBar?.remainingHours?.toFloat() ?: 0f
            // For example, 100 stored plus 250 added is 350, which is capped to 300; with no bar
            // the cap is 300.
            val targetHours = min(
                (AppPreferences.getPremiumServerRemaining() + (timeInMinutes * 60 * 1000L)),
                (countDownBar?.maxHours ?: 300) * 60 * 1000L
            )

            // The new total is saved even when countDownBar is null and no animation runs.
            AppPreferences.instance.setPremiumServerTime(targetHours)
            val finalHours = targetHours / 60 / 1000

            if (countDownBar != null) {
                countDownBar.animator = ObjectAnimator.ofFloat(
                    remainingHours,
                    finalHours.toFloat()
                ).apply {
                    // Animates over 500 ms after a 300 ms delay.
                    duration = 500
                    addUpdateListener(ProgressUpdateListener(countDownBar))
                    startDelay = 300
                    start()
                }
            }
        }

        private class ProgressUpdateListener(private val countDownBar: CountDownBar) :
            ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Float
                // Truncating the animated float to an Int makes the fill advance in whole steps.
                countDownBar.remainingHours = value.toInt()
                countDownBar.progressProgress.setBounds(
                    0,
                    0,
                    (countDownBar.remainingHours / countDownBar.maxHours.toFloat() * countDownBar.barWidth).toInt(),
                    countDownBar.progressProgress.intrinsicHeight
                )
                countDownBar.postInvalidate()
            }
        }

    }
}
