package com.miderex.mangovpn.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The home screen's connect progress: three round icons in a row, [padding] dp apart, lit one by
 * one as the progress (0..100) goes up.
 */
class MangoProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    companion object {
        /** Icon size in dp. */
        const val iconSize = 20
        /** Gap between two icons in dp. */
        const val padding = 8
    }

    private var progress = 0
    private val onPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val offPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(80, 255, 255, 255) }

    fun setProgress(value: Int) {
        progress = value.coerceIn(0, 100)
        invalidate()
    }

    fun getProgress() = progress

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val size = iconSize * density
        val gap = padding * density
        // Icon i is lit once the progress passes i thirds of the way.
        val lit = progress * 3 / 100
        for (i in 0 until 3) {
            val cx = i * (size + gap) + size / 2
            canvas.drawCircle(cx, height / 2f, size / 2, if (i < lit) onPaint else offPaint)
        }
    }
}
