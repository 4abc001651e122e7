/*
 * Builds custom widgets directly from the application context with no attributes, measures and
 * lays them out at exactly 1080 by 1920, then sends them synthetic MotionEvents. Main looper time
 * is advanced so that animations finish before results are read. It checks that
 * RatingAnimationView2 inflates its five stars and hand image. It also checks when
 * BottomSheetLayout reports its open state and takes a drag from its child, and that DrawerLayout
 * accepts presses only at its right edge and closes.
 */
package com.miderex.mangovpn.widget

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.miderex.core.ShadowVpnServiceBinding
import org.robolectric.RuntimeEnvironment
import com.free.vpn.mango.proxy.unblock.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBinding::class])
class LayoutPipelineTest {

    @Test
    fun ratingViewInflatesItsLayoutAndFindsTheStars() {
        val view = RatingAnimationView2(RuntimeEnvironment.getApplication(), null)

        // A count of five shows that the inflated layout provided every star view the widget looks
        // up.
        assertEquals(5, view.stars.size)
        assertTrue(view.findViewById<ImageView>(R.id.iv_hand) is ImageView)
    }

    @Test
    fun launcherSheetReportsOnlyWhereItSettlesAndCancelsTheChildItTakesADragFrom() {
        val sheet = BottomSheetLayout(RuntimeEnvironment.getApplication(), null)
        val opened = mutableListOf<Boolean>()
        // Only open-state changes are recorded; the collapse callback is ignored.
        sheet.setOpenListener(object : BottomSheetLayout.OpenStateListener {
            override fun onOpenStateChanged(open: Boolean) { opened += open }
            override fun onCollapsed() {}
        })
        val actions = mutableListOf<Int>()
        // The child consumes every event and records its masked action, so it receives the down
        // and, if the sheet intercepts, a cancel.
        sheet.addView(View(RuntimeEnvironment.getApplication()).apply { setOnTouchListener { _, e -> actions += e.actionMasked; true } })
        // With exact specs the sheet is 1080 by 1920, so the touch points below fall inside it.
        sheet.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        sheet.layout(0, 0, 1080, 1920)

        // collapsed again while it still opens: it never was open
        sheet.expand()
        sheet.collapse()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Collapsing before the expand settles reports a single false and never a true.
        assertEquals(listOf(false), opened)

        // open, a press on the child, then a drag down where nothing scrolls: the sheet takes it, the child is cancelled
        sheet.expand()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(sheet.isExpanded())
        // The arguments to obtain are down time, event time, action, x, y and meta state; this
        // press lands at the centre.
        sheet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540f, 960f, 0))
        // Ten milliseconds later the pointer is 100 pixels lower; the sheet intercepts the move,
        // so the child's last action is a cancel.
        sheet.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 540f, 1060f, 0))
        assertEquals(MotionEvent.ACTION_CANCEL, actions.last())
    }

    @Test
    fun drawerTakesOnlyEdgePressesAndCloseShutsIt() {
        val drawer = DrawerLayout(RuntimeEnvironment.getApplication(), null)
        val child = View(RuntimeEnvironment.getApplication())
        drawer.addView(child)
        drawer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        drawer.layout(0, 0, 1080, 1920)
        // A press at x=500, far from the right edge, is not consumed.
        assertFalse(drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 960f, 0)))
        // A press at x=1075 is within 5 pixels of the 1080 right edge, and it is consumed.
        assertTrue(drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1075f, 960f, 0)))

        // open: the child slid in from the right edge
        child.translationX = -child.measuredWidth.toFloat()
        drawer.close()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After one second of animation, close() has returned the child's translation to zero.
        assertEquals(0f, child.translationX)
    }
}
