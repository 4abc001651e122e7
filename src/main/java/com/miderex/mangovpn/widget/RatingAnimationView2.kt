/*
 * Inflates a five-star rating layout and starts its whole intro during construction, with all
 * timings counted from that moment. Each star is hidden, then shown and put through a scale pop
 * after a staggered delay. A hand image appears at 500 ms and slides right by four star widths.
 * The stars list is filled inside startAnimations, which the constructor calls.
 */
package com.miderex.mangovpn.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.free.vpn.mango.proxy.unblock.R
import common.ViewIds

class RatingAnimationView2 : RelativeLayout {

    lateinit var stars: List<ImageView>

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.startAnimations()
    }

    fun startAnimations() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.layout_rating2, this, true)
        setGravity(Gravity.CENTER_HORIZONTAL)
        stars = listOf(findViewById<ImageView>(ViewIds.star1), findViewById<ImageView>(ViewIds.star2), findViewById<ImageView>(ViewIds.star3), findViewById<ImageView>(ViewIds.star4), findViewById<ImageView>(ViewIds.star5))
        // Hand travel is four star widths; for example, a 40 px rating_star_width gives 160 px.
        var handTravel: Float = getContext().resources.getDimension(R.dimen.rating_star_width) * 4.0f
        // The scale keyframes start at double size, shrink to 0.7 and settle at 1.0 over 208 ms,
        // on both axes.
        val scaleValues: FloatArray = listOf(2.0f, 1.5f, 1.0f, 0.7f, 0.7f, 1.0f).toFloatArray()
        var index: Int = 0
        for (s in this.stars) {
            val objectAnimatorX: ObjectAnimator = ObjectAnimator.ofFloat(s, "scaleX", *scaleValues.copyOf()).setDuration(208.0f.toLong())
            // stars pop in one after another
            val delay: Float = 500.0f + 83.0f * index.toFloat()
            // For stars 0 to 4 the delays are 500, 583, 666, 749 and 832 ms.
            objectAnimatorX.startDelay = delay.toLong()
            objectAnimatorX.start()
            val objectAnimatorY: ObjectAnimator = ObjectAnimator.ofFloat(s, "scaleY", *scaleValues.copyOf()).setDuration(208.0f.toLong())
            objectAnimatorY.startDelay = delay.toLong()
            objectAnimatorY.start()
            // The star stays hidden until ShowViewRunnable runs after the same delay the scale
            // animators wait for, so it appears as its pop begins.
            s.visibility = View.INVISIBLE
            s.postDelayed(ShowViewRunnable(s), delay.toLong())
            index += 1
        }
        findViewById<ImageView>(ViewIds.iv_hand).visibility = View.INVISIBLE
        findViewById<ImageView>(ViewIds.iv_hand).postDelayed(Runnable {
            findViewById<ImageView>(ViewIds.iv_hand).visibility = View.VISIBLE
        }, 500.0f.toLong())
        var transValsFloat: FloatArray? = null
        // Sixteen evenly spaced keyframes; dividing by 15 makes the last one equal handTravel
        // exactly (for example 0, 10.67, ... 160 for 160 px).
        transValsFloat = (0 until 16).toList().map { (it * handTravel) / 15.0f }.toFloatArray()
        val transXAnim = ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.iv_hand), "translationX", *transValsFloat!!.copyOf()).setDuration(625.0f.toLong())
        transXAnim.startDelay = 500.0f.toLong()
        // DecelerateInterpolator makes the hand slow down as it reaches the last star.
        transXAnim.interpolator = DecelerateInterpolator()
        transXAnim.start()
    }
}
