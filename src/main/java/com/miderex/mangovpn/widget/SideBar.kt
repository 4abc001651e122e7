package com.miderex.mangovpn.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * The letter index beside an app list: "↑", "#" and A–Z top to bottom. Touching or dragging over
 * it reports the letter under the finger and shows it in the indicator TextView while pressed.
 */
class SideBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val letters = listOf("↑", "#") + ('A'..'Z').map { it.toString() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        textSize = 11 * resources.displayMetrics.scaledDensity
    }
    private var listener: ((String) -> Unit)? = null
    private var indicator: TextView? = null
    private var current = -1

    fun setLetterChangedListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    @set:JvmName("textView")
    var textView: TextView?
        get() = indicator
        set(value) { indicator = value }

    fun setTextView(textView: TextView?) {
        indicator = textView
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cell = height.toFloat() / letters.size
        letters.forEachIndexed { i, letter ->
            canvas.drawText(letter, width / 2f, cell * i + cell / 2 + paint.textSize / 3, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
        when (event.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                current = -1
                indicator?.visibility = GONE
            }
            else -> if (index != current) {
                current = index
                indicator?.text = letters[index]
                indicator?.visibility = VISIBLE
                listener?.invoke(letters[index])
            }
        }
        return true
    }
}
