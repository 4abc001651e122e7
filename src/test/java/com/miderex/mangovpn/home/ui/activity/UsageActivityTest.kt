/*
 * Opens the usage report screen the way it is started after a disconnect, and checks the figures
 * it shows and where its rating bar leads. open starts the screen from a bare host activity with a
 * fixed report, so every test reads the same numbers. rate touches the stars at a given fraction
 * of the bar's width.
 */
package com.miderex.mangovpn.home.ui.activity

import com.miderex.mangovpn.VpnTestApplication
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.SCREEN_SANDBOX
import com.miderex.mangovpn.ScreenTestSupport.tap
import com.miderex.mangovpn.ScreenTestSupport.until
import com.miderex.mangovpn.location.model.UsageReport
import com.miderex.mangovpn.ratingstar.RatingBar
import com.miderex.mangovpn.slider.ui.activity.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

// A class loader of their own: the app these screens start keeps its singletons (analytics queue,
// attribution, repositories) away from the other test classes.
@Config(application = VpnTestApplication::class, instrumentedPackages = [SCREEN_SANDBOX])
@RunWith(RobolectricTestRunner::class)
class UsageActivityTest {
    /** The screen as UsageActivity.start opens it after a disconnect. */
    private fun open(): UsageActivity {
        // A bare activity to start from; the intent that UsageActivity.start sends is then built
        // into the screen.
        val home = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        UsageActivity.start(home, UsageReport("Japan", "jp" to 0, "127.0.0.1", 3725000,
            5L * 1024 * 1024, 2048, true, 301, 3001, 1080))
        // The started intent carries the report to the screen.
        return Robolectric.buildActivity(UsageActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    private fun UsageActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun UsageActivity.rate(fraction: Float) {
        // The bar has a width only after layout, so the wait comes before the touch.
        val bar = findViewById<RatingBar>(R.id.ad_stars)
        assertTrue(until { bar.width > 0 })
        val t = SystemClock.uptimeMillis()
        // The x is a share of the width: on a 200-pixel bar, 0.95 touches at x = 190, near the
        // right end, and 0.3 touches at x = 60.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.width * fraction, 1f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.width * fraction, 1f, 0))
    }

    @Test
    fun reportShowsTheFiguresItIsGiven() {
        val a = open()
        // 3725000 ms is 3725 s, shown as 01:02:05; 5 × 1024 × 1024 bytes shows as 5.00 MB, and
        // 2048 bytes as 2 KB; the country is shown in upper case.
        assertEquals(listOf("JAPAN", "127.0.0.1", "5.00", "MB", "2", "KB", "01:02:05"),
            listOf(R.id.tv_usage_country, R.id.tv_country_ip, R.id.tv_download_size, R.id.tv_download_unit,
                R.id.tv_upload_size, R.id.tv_upload_unit, R.id.tv_usage_time).map { a.text(it) })
        // its back button closes it
        tap(a.findViewById(R.id.iv_nav))
        assertTrue(a.isFinishing)
    }

    @Test
    fun fiveStarsLeadToRatingFewerToFeedback() {
        val good = open()
        good.rate(0.95f)
        // A high rating shows the rating fragment on the same screen; a low one starts feedback at
        // once.
        assertTrue(until { good.supportFragmentManager.findFragmentByTag("RatingFragment") != null })
        val bad = open()
        bad.rate(0.3f)
        assertEquals(FeedbackActivity::class.java.name, shadowOf(bad).nextStartedActivity.component!!.className)
    }
}
