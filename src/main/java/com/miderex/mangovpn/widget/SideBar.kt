package com.miderex.mangovpn.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * An alphabet index drawn top to bottom ("↑", A–Z, "#"); touching a key reports it and shows it in
 * the indicator textView while the finger is down.
 */
class SideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var textView: TextView? = null
    private var listener: ((String) -> Unit)? = null
    private var current = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 11f * resources.displayMetrics.scaledDensity
        color = 0xFF888888.toInt()
    }

    fun setLetterChangedListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height.toFloat() / KEYS.size
        KEYS.forEachIndexed { i, key -> canvas.drawText(key, width / 2f, h * (i + 1) - h / 4, paint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = (event.y / height * KEYS.size).toInt().coerceIn(0, KEYS.size - 1)
        when (event.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                current = -1
                textView?.visibility = INVISIBLE
            }
            else -> if (index != current) {
                current = index
                listener?.invoke(KEYS[index])
                textView?.text = KEYS[index]
                textView?.visibility = VISIBLE
            }
        }
        return true
    }

    companion object {
        private val KEYS = listOf("↑") + ('A'..'Z').map { it.toString() } + "#"
    }
}
