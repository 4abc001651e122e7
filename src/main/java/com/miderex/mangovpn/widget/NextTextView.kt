/*
 * Draws a single string centred in the view and sweeps a colour change across it from left to
 * right. readAttributes loads the text, colours, font and timing into one Paint. onSizeChanged
 * centres the text and builds the reveal animator. onDraw starts that animator on the first frame,
 * and each update moves revealX and triggers a redraw. The colour split comes from drawing into an
 * offscreen layer and painting a rectangle with SRC_IN over the glyphs.
 */
package com.miderex.mangovpn.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

import com.free.vpn.mango.proxy.unblock.R

import kotlin.math.abs

import res.StyleableAttrs

class NextTextView @JvmOverloads constructor(
    context: Context?, attrs: AttributeSet?, defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    /**
     * The x position in view pixels where the highlight region begins. It moves from 0 to width.
     */
    private var revealX = 0

    private var revealAnimator: ValueAnimator? = null

    /* 文本内容 */
    private var text = this.context.getString(R.string.real_app_name)

    /* 文本颜色 */
    private var textColor = Color.WHITE

    /* 高亮颜色 */
    private var highlightColor = 0

    /* 文本大小 */
    private var textSize = dpToPx(20)

    /* 字体信息 */
    private var fontFamily = "sans-serif-medium"
    private var fontStyle = 0

    /* 字符之间的间距 */
    private var letterSpacing = 0.08f

    private var textPaint = Paint()

    /* 动画持续时间(ms) */
    private var duration = 1000

    /* 绘制的起始点 */
    private var textX = 0f
    private var textY = 0f

    /* 绘制的文本宽度 */
    private var textWidth = 0f

    /**
     * Starts as true so that onDraw starts the reveal once, on the first frame after it has a
     * size, and not again.
     */
    private var startPending = true

    /**
     * Fallback family codes for createTypeface. Any other value, including 0, leaves the base
     * typeface null.
     */
    private val sansIndex = 1
    private val serifIndex = 2
    private val monospaceIndex = 3

    /**
     * SRC_IN keeps a source pixel only where the layer already has content, so the rectangle
     * recolours just the glyph pixels.
     */
    private var xfermode: PorterDuffXfermode

    private var textBounds: Rect

    init {
        this.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        this.textBounds = Rect()
        this.readAttributes(context!!, attrs)
    }

    private fun dpToPx(dp: Int): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics)
    }

    /**
     * An existing typeface wins, and is restyled only when its style differs. Without one, the
     * family name is used. The ff index applies only when both of those are null.
     */
    private fun createTypeface(
        typeface: Typeface?,
        fontFamily: String?,
        ff: Int,
        style: Int
    ): Typeface {
        var resultTypeface: Typeface? = typeface

        // First priority, use the current typeface if it exists
        if (typeface == null && fontFamily != null) {
            resultTypeface = Typeface.create(fontFamily, style)
        } else if (typeface != null && typeface.style != style) {
            resultTypeface = Typeface.create(typeface, style)
        }

        return resultTypeface ?: run {
            // With no given typeface, resort to default font families
            val base: Typeface? = when (ff) {
                sansIndex -> Typeface.SANS_SERIF
                serifIndex -> Typeface.SERIF
                monospaceIndex -> Typeface.MONOSPACE

                else -> null
            }
            Typeface.create(base, style)
        }

    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(
            attrs, StyleableAttrs.NextTextView
        )

        // These indices are positions within StyleableAttrs.NextTextView. Each read falls back to
        // the field's current value when the attribute is absent.
        text = a.getString(3) ?: text
        textColor = a.getColor(2, textColor)
        textSize = a.getDimension(0, textSize)
        fontFamily = a.getString(4) ?: fontFamily
        fontStyle = a.getInteger(1, fontStyle)
        letterSpacing = a.getFloat(5, letterSpacing)
        highlightColor = a.getColor(6, highlightColor)
        duration = a.getInteger(7, duration)

        a.recycle()

        textPaint.letterSpacing = letterSpacing
        textPaint.isAntiAlias = true
        // With a null typeface and a non-null family name, the result always comes from
        // Typeface.create(fontFamily, fontStyle), and ff=0 is never consulted.
        textPaint.typeface = createTypeface(null, fontFamily, 0, fontStyle)
        textPaint.textSize = textSize

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        revealAnimator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        // The offscreen layer limits SRC_IN to this view's text and keeps it from acting on
        // whatever is already drawn behind the view.
        val count = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)

        textPaint.color = textColor
        canvas.drawText(text, textX, textY, textPaint)

        textPaint.color = highlightColor
        textPaint.xfermode = xfermode
        // Left of revealX the text keeps textColor, and to the right it takes highlightColor. As
        // revealX moves from 0 to width, the plain colour spreads across the text from the left.
        canvas.drawRect(revealX.toFloat(), 0f, width.toFloat(), height.toFloat(), textPaint)

        if (startPending) {
            revealAnimator?.start()
            startPending = false
        }

        // The xfermode is cleared here, because the next onDraw reuses this Paint for the plain
        // text.
        textPaint.xfermode = null

        canvas.restoreToCount(count)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)

        // Under AT_MOST the size is the text's measured bounds plus padding. This value replaces
        // the limit and is not checked against it.
        if (MeasureSpec.AT_MOST == heightMode) {
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            heightSize = textBounds.height() + paddingBottom + paddingTop
        }

        if (MeasureSpec.AT_MOST == widthMode) {
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            widthSize = textBounds.width() + paddingLeft + paddingRight
        }

        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)

        val fontMetrics = textPaint.getFontMetricsInt()
        textWidth = textPaint.measureText(text)
        textX = (width - textWidth) / 2
        // Dividing by 2.2 instead of 2 places the baseline slightly above the true vertical
        // centre. For example, with height 110, ascent -38 and descent 10, textY is 50+14 = 64.
        textY =
            (height / 2.2f + (abs(fontMetrics.ascent) - fontMetrics.descent) / 2)

        // Zero if width is smaller than the text length, or if text is
        // empty.
        val charInterval = if (text.isEmpty() || width < text.length) 0 else duration / (width / text.length) / 2
        // Each size change builds a new animator over 0..width with the configured duration and a
        // 1000 ms start delay. Only the first draw starts one.
        revealAnimator = ValueAnimator.ofInt(0, width).apply {
            this.duration = this@NextTextView.duration.toLong()
        }.apply {
            startDelay = 1000

            addUpdateListener { animator ->
                revealX = animator.animatedValue as Int
                invalidate()
            }
        }

    }

}
