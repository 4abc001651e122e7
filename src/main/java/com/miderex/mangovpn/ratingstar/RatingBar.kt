package com.miderex.mangovpn.ratingstar

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * A row of five stars. A tap fills the stars up to the one touched and reports the chosen rating
 * together with the number of stars, so a full rating is reported as (5, 5).
 */
class RatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    fun interface OnRatingBarChangeListener {
        fun onRatingChange(rating: Int, numStars: Int, ratingBar: RatingBar?)
    }

    private var listener: OnRatingBarChangeListener? = null
    var rating = 0
        private set
    private val numStars = 5

    init {
        orientation = HORIZONTAL
        for (i in 0 until numStars) {
            addView(ImageView(context).apply {
                setImageResource(android.R.drawable.btn_star)
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun setOnRatingBarChangeListener(listener: OnRatingBarChangeListener?) {
        this.listener = listener
    }

    fun setRating(value: Int) {
        rating = value.coerceIn(0, numStars)
        for (i in 0 until childCount) getChildAt(i).isSelected = i < rating
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && width > 0) {
            setRating((event.x * numStars / width).toInt() + 1)
            listener?.onRatingChange(rating, numStars, this)
        }
        return true
    }
}
