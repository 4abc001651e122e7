/*
 * run starts every animation at once and returns. All of them last 416 ms, and nothing waits for
 * them or resets the views afterward.
 */
package app.ui

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AccelerateInterpolator
import com.miderex.mangovpn.widget.MaskImageView
import com.miderex.mangovpn.widget.RatingRocketView

/**
 * Launches the rocket of a RatingRocketView: shows the arrow, its trails (the MaskImageView
 * children) and the shadow (the last child), lifts the arrow and trails by 750 design units
 * (times [scale]) while they fade, and fades the shadow out.
 */
class RocketAnimationRunnable(private val view: RatingRocketView, private val scale: Float) : Runnable {
    override fun run() {
        // A negative translationY moves up; with scale 2 the trails climb 1500 pixels.
        val rise = -750.0f * scale
        for (i in 0 until view.childCount) {
            val child: View = view.getChildAt(i)
            if (child is MaskImageView) {
                child.visibility = View.VISIBLE
                val up = ObjectAnimator.ofFloat(child, "translationY", 0.0f, rise).setDuration(416L)
                // Accelerating, so the rise starts slow and speeds up.
                up.interpolator = AccelerateInterpolator()
                up.start()
                // Keyframes 1, 1, 0 keep the child opaque for about the first half, then fade it
                // out.
                ObjectAnimator.ofFloat(child, "alpha", 1.0f, 1.0f, 0.0f).setDuration(416L).start()
            }
        }
        // Guarded so that an empty view does not ask for child -1.
        if (view.childCount > 0) {
            val shadow: View = view.getChildAt(view.childCount - 1)
            shadow.visibility = View.VISIBLE
            ObjectAnimator.ofFloat(shadow, "alpha", 1.0f, 0.0f).setDuration(416L).start()
        }
    }
}
