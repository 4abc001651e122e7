/*
 * Turns each frame's animation fraction into a scale for the view: it rises linearly from 0.6 to
 * 1.1 until split, then falls back to 0.6 by the end.
 */
package com.miderex.mangovpn.widget

import android.animation.ValueAnimator

class ScaleUpdateListener(
    private val split: Float,
    private val view: LoadingAnimationView3,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val fraction = animation.animatedFraction
        if (fraction < split) {
            // With a split of 0.4, fraction 0.2 gives 0.6 + 0.5 * 0.5 = 0.85.
            view.sunScale = 0.6f + 0.5f * (fraction / split)
        } else if (fraction >= split) {
            // Fraction 0.7 gives 1.1 - 0.3 * 0.5 / 0.6 = 0.85, and fraction 1 gives 0.6.
            view.sunScale = 1.1f - (fraction - split) * 0.5f / (1 - split)
        }
        view.postInvalidate()
    }

}
