/*
 * Drives the settings screen under Robolectric and checks that its switches and rows reach the
 * running VPN service, the stored flags, the system settings and the proxy filter screen. Each
 * test builds a fresh SettingsActivity, taps rows through ScreenTestSupport.tap and uses until for
 * effects that land later. The proxy filter tests share openProxyFilter. It installs twelve
 * launcher apps, clears the cached app repository and follows the settings row into
 * ProxyFilterActivity. The layout helper then sizes the grid, and shown finds views that sit
 * outside it.
 */
package com.miderex.mangovpn.slider.ui.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.MemoryDataProvider
import app.home.AppsRepository
import carrier.config.DeviceStore
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.core.BaseVpnService
import com.miderex.mangovpn.SCREEN_SANDBOX
import com.miderex.mangovpn.ScreenTestSupport.tap
import com.miderex.mangovpn.ScreenTestSupport.until
import com.miderex.mangovpn.VpnTestApplication
import com.miderex.mangovpn.filter.activity.ProxyFilterActivity
import com.miderex.mangovpn.widget.SideBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import proxy.filter.ProxyFilterTipsFragment

@Config(application = VpnTestApplication::class, instrumentedPackages = [SCREEN_SANDBOX])
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun notificationSwitchReachesTheService() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val row = settings.findViewById<TextView>(R.id.tv_notification)
        assertEquals("Status in the notification bar", row.text)
        // The notification switch starts selected, so the first tap turns the flag off and the
        // second turns it back on. Both states are checked on VpnTestApplication.service, not only
        // on the row.
        assertTrue(row.isSelected)
        tap(row)
        assertFalse(row.isSelected)
        assertTrue(until { VpnTestApplication.service?.enableNotification == false })
        tap(row)
        assertTrue(until { VpnTestApplication.service?.enableNotification == true })
    }

    @Test
    fun smoothCastingSwitchSurvivesARestart() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val row = settings.findViewById<View>(R.id.tv_mirror)
        tap(row)
        assertTrue(row.isSelected)
        // a new process: the memory value is gone, the stored one stays
        MemoryDataProvider::class.java.getDeclaredField("cachedFlagOne").apply { isAccessible = true }.set(null, null)
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(until { again.findViewById<View>(R.id.tv_mirror).isSelected })
    }

    @Test
    fun launcherAndBatteryRowsAskTheSystem() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        tap(settings.findViewById(R.id.tv_default_launcher))
        // The launcher row should open the system app details page; nextStartedActivity returns
        // that intent without starting anything.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(settings).nextStartedActivity.action)
        // With the power manager reporting this package as already exempt, the battery row shows a
        // toast instead of starting an activity.
        shadowOf(settings.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(settings.packageName, true)
        tap(settings.findViewById(R.id.tv_battery_optimization))
        assertEquals("Battery optimisation is already off for this app.", ShadowToast.getTextOfLatestToast())
        tap(settings.findViewById(R.id.iv_nav))
        assertTrue(settings.isFinishing)
    }

    // Twelve launcher apps, sorted by name; "Amazon" has a Z inside, "Zoom" starts with one.
    private val names = listOf("Amazon", "Books", "Calendar", "Drive", "Email", "Files", "Gallery", "Music", "Notes", "Photos", "Radio", "Zoom")

    /** The proxy filter as the settings row opens it, its twelve apps in the grid. */
    private fun openProxyFilter(): RecyclerView {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        names.forEach { label ->
            val info = ApplicationInfo().apply { packageName = "app." + label.lowercase(); nonLocalizedLabel = label }
            pm.installPackage(PackageInfo().apply { packageName = info.packageName; applicationInfo = info })
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = info.packageName; name = "Main"; applicationInfo = info }
            })
        }
        // the app list is read once per repository: a new one for these apps
        AppsRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Without the reset above, an instance built by an earlier test would keep its older,
        // shorter list.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        tap(settings.findViewById(R.id.tv_proxy_filter))
        val filter = Robolectric.buildActivity(ProxyFilterActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val grid = filter.findViewById<RecyclerView>(R.id.rv_proxy_filter_apps_list)
        // the list comes twice: as stored, then merged with the installed apps
        val settled = System.currentTimeMillis() + 1000
        assertTrue(until { grid.adapter?.itemCount == 12 && System.currentTimeMillis() > settled })
        return grid
    }

    /**
     * Gives the grid a fixed width of 320 px and the given height, so positions and visibility can
     * be asserted without a window.
     */
    private fun layout(grid: RecyclerView, height: Int) {
        grid.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(height, EXACTLY))
        grid.layout(0, 0, 320, height)
    }

    /**
     * The hint, the buttons and the side bar are not children of the RecyclerView, so they are
     * found from its root view.
     */
    private fun shown(grid: RecyclerView, id: Int) = grid.rootView.findViewById<View>(id)

    @Test
    fun proxyFilterKeepsFiveAppsOnTheProxyAndHandsTheRestToTheVpn() {
        val grid = openProxyFilter()
        val hint = shown(grid, R.id.tv_at_least_5_apps)
        val save = shown(grid, R.id.tv_select_save)
        assertEquals(View.INVISIBLE, hint.visibility)
        assertEquals("Choose at least 5 apps to use the VPN.", (hint as TextView).text)
        // select all takes every app off the proxy: refused
        tap(shown(grid, R.id.tv_select_all))
        assertEquals(View.VISIBLE, hint.visibility)
        // While fewer than five apps stay on the proxy, save is unselected and tapping it writes
        // nothing, so bypassList is still null.
        assertFalse(save.isSelected)
        tap(save)
        assertNull(DeviceStore.getInstance().bypassList)
        // five back on the proxy: saved, the other seven bypass the VPN
        (0 until 5).forEach { tap(grid.getChildAt(it)) }
        assertEquals(View.INVISIBLE, hint.visibility)
        assertTrue(save.isSelected)
        tap(save)
        // The first five children are Amazon through Email, so the bypass list is app.files
        // through app.zoom, in name order.
        val bypassed = names.drop(5).map { "app." + it.lowercase() }
        assertTrue(until { DeviceStore.getInstance().bypassList == bypassed })
        // The service keeps its own copy in a private field. Reading it by reflection shows the
        // saved list reached the running VPN.
        val serviceList = BaseVpnService::class.java.getDeclaredField("notProxyAppsList").apply { isAccessible = true }
        assertTrue(until { (serviceList.get(VpnTestApplication.service) as Collection<*>?)?.toList() == bypassed })
        // the tips, then back to the settings
        val filter = grid.context as ProxyFilterActivity
        tap(shown(grid, R.id.iv_tips))
        // The tips open as a fragment tagged ProxyFilterTipsFragment in the filter activity's
        // fragment manager.
        assertTrue(filter.supportFragmentManager.findFragmentByTag("ProxyFilterTipsFragment") is ProxyFilterTipsFragment)
        tap(shown(grid, R.id.iv_nav))
        assertTrue(filter.isFinishing)
    }

    @Test
    fun sideBarLetterJumpsToTheFirstNameStartingWithIt() {
        // A grid 40 px tall shows only a few rows, so the first visible position changes only if
        // the jump scrolls.
        val grid = openProxyFilter().also { layout(it, 40) }
        val bar = shown(grid, R.id.side_bar) as SideBar
        bar.layout(0, 0, 40, 280)
        // 28 rows of 10 px: "↑", "#", A..Z
        val t = SystemClock.uptimeMillis()
        // y = 275 falls in row 27, the last, which is Z. Zoom at position 11 is the first name
        // starting with Z. Amazon only contains a Z, so matching a letter anywhere in the name
        // would stay at position 0.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 275f, 0))
        // A second layout pass applies the scroll the side bar asked for before the position is
        // read. The test expects 8 as the first visible item.
        layout(grid, 40)
        assertEquals(8, (grid.layoutManager as GridLayoutManager).findFirstVisibleItemPosition())
    }
}
