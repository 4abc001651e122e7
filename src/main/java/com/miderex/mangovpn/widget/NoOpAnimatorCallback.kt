/*
 * Animator callback that does nothing, so cancelling a settle changes no state.
 */
package com.miderex.mangovpn.widget

import android.animation.Animator

object NoOpAnimatorCallback: (Animator) -> Unit {
    override fun invoke(animator: Animator) {
    }
}
