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
 * A vertical letter index ("↑", A–Z, "#"): touching a letter shows it in [textView] and reports it
 * to the letter-changed listener.
 */
class SideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val letters: List<String> = listOf("↑") + ('A'..'Z').map { it.toString() } + "#"
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        textSize = 11 * resources.displayMetrics.scaledDensity
    }
    private var chosen = -1
    private var listener: ((String) -> Unit)? = null

    /** Shows the letter being touched; hidden when the touch ends. */
    var textView: TextView? = null

    fun setLetterChangedListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cell = height.toFloat() / letters.size
        letters.forEachIndexed { i, letter ->
            canvas.drawText(letter, width / 2f, cell * i + cell / 2 + paint.textSize / 3, paint)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val index = (event.y / height * letters.size).toInt()
        when (event.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                chosen = -1
                textView?.visibility = GONE
            }
            else -> if (index != chosen && index in letters.indices) {
                chosen = index
                listener?.invoke(letters[index])
                textView?.text = letters[index]
                textView?.visibility = VISIBLE
            }
        }
        invalidate()
        return true
    }
}
