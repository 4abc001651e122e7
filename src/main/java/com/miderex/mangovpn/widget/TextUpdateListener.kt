/*
 * Chooses one of the view's four texts by comparing the animation fraction with three splits,
 * stores it in currentText, and invalidates the view so the next draw shows it; the splits must
 * ascend for all four texts to appear.
 */
package com.miderex.mangovpn.widget

import android.animation.ValueAnimator

class TextUpdateListener(
    private val split1: Float,
    private val split2: Float,
    private val split3: Float,
    private val view: LoadingAnimationView3,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val fraction = animation.animatedFraction
        // With splits 0.25, 0.5 and 0.75, fraction 0.6 selects text2, and any fraction from 0.75
        // upward selects text3.
        val targetText = when {
            fraction < split1 -> view.text0
            fraction >= split1 && fraction < split2 -> view.text1
            fraction >= split2 && fraction < split3 -> view.text2
            else -> view.text3
        }
        view.currentText = targetText
        view.postInvalidate()
    }

}
