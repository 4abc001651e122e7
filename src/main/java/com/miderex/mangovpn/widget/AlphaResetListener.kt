/*
 * Animator listener that makes its image view fully opaque when the animation starts, leaving the
 * other three callbacks empty.
 */
package com.miderex.mangovpn.widget

import android.animation.Animator
import android.widget.ImageView

class AlphaResetListener(private val view: ImageView, delay: Long) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {
        this.view.alpha = 1.0f
    }

    override fun onAnimationEnd(animator: Animator) {
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationRepeat(animator: Animator) {
    }
}
