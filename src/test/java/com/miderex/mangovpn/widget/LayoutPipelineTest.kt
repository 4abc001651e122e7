/*
 * Constructs a RatingAnimationView2 from the application context with no attribute set, under
 * Robolectric. It checks that construction alone inflates the layout, giving five star views and
 * an ImageView found by the iv_hand id.
 */
package com.miderex.mangovpn.widget

import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import com.free.vpn.mango.proxy.unblock.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutPipelineTest {

    @Test
    fun ratingViewInflatesItsLayoutAndFindsTheStars() {
        val view = RatingAnimationView2(RuntimeEnvironment.getApplication(), null)

        assertEquals(5, view.stars.size)
        assertTrue(view.findViewById<ImageView>(R.id.iv_hand) is ImageView)
    }
}
