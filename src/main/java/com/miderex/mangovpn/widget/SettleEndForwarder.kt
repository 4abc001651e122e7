/*
 * Adapts a one-argument callback to Animator.AnimatorListener; only onAnimationEnd invokes it,
 * while start, repeat and cancel notifications do nothing.
 */
package com.miderex.mangovpn.widget

import android.animation.Animator

class SettleEndForwarder(private val callback: (Animator) -> Unit): Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        callback(animation)
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }

}
