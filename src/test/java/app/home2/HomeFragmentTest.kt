/*
 * Tests build HomeActivity under Robolectric, let its main looper run, and check which dialogs the
 * hosted HomeFragment or its activity show under different conditions. The cases are backgrounding
 * with loading dialogs open, tapping connect with no network, a remote config value that lists the
 * device brand, and the upgrade prompt that the Backend server triggers. Remote config values and
 * the Backend are reset after each test. The offline test puts the removed networks back itself,
 * because the ConnectivityManager outlives the test.
 */
package app.home2

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.free.vpn.mango.proxy.unblock.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.rating.LoadingFragment2
import com.miderex.core.ShadowVpnServiceBinding
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.ScreenTestSupport.startBackend
import com.miderex.mangovpn.ScreenTestSupport.tap
import com.miderex.mangovpn.ScreenTestSupport.until
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.mangovpn.home.ui.activity.MenuActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.backend.Backend
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBinding::class])
class HomeFragmentTest {

    @After
    fun clear() {
        // Values set by a test, such as ban_location, would otherwise still apply when the next
        // test builds its fragment.
        FirebaseRemoteConfig.clearValues()
        Backend.stop()
    }

    /**
     * single() throws when there is no HomeFragment or more than one, so every caller also asserts
     * that exactly one is attached.
     */
    private fun homeFragment(): HomeFragment {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Draining the looper runs the posted fragment transactions, so the fragment list read
        // next is complete.
        ShadowLooper.idleMainLooper()
        return home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
    }

    /**
     * A dialog may sit in either the child or the parent manager, so both lists are joined; the
     * names also serve as the failure message.
     */
    private fun shown(fragment: Fragment) =
        (fragment.childFragmentManager.fragments + fragment.parentFragmentManager.fragments).map { it.javaClass.simpleName }

    @Test
    fun loadingDialogsEndWhileTheAppIsInTheBackground() {
        // the start's splash (a trip to the background leaves startupDone false) and the return-to-app countdown
        AppApplication.startupDone.set(false)
        // setup() takes the activity through create, start and resume, so it can be paused and
        // stopped later.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        LoadingFragment3.newInstance(1500).show(home.get().supportFragmentManager, "LoadingFragment3")
        // and a result's closing animation, as after sending feedback
        val result = LoadingFragment2.newInstance().apply { show(home.get().supportFragmentManager, LoadingFragment2.TAG) }
        ShadowLooper.idleMainLooper()
        fun loading() = home.get().supportFragmentManager.fragments.count { it is LoadingFragment3 || it is LoadingFragment5 || it is LoadingFragment2 }
        // Three loading dialogs are counted before backgrounding, so the final count of zero shows
        // they were dismissed and not simply never shown.
        assertEquals(3, loading())
        // This puts the result dialog into its failed, closing state before the app leaves the
        // foreground.
        result.showFailed("failed")
        // The activity is stopped but not destroyed, so the dialogs have to close on their own.
        home.pause().stop()
        // This advances the main looper clock by four seconds, so delayed closing work that was
        // posted while stopped gets to run.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(0, loading())
    }

    @Test
    fun connectWhileOfflineShowsTheConnectionFailedDialog() {
        val fragment = homeFragment()
        val connectivity = fragment.requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Each network is saved with its info and capabilities before clearing, because all three
        // are needed to restore it at the end.
        val networks = connectivity.allNetworks.map { Triple(it, connectivity.getNetworkInfo(it), connectivity.getNetworkCapabilities(it)) }
        // With every network removed, the app sees no connection when connect is tapped.
        shadowOf(connectivity).clearAllNetworks()
        tap(fragment.requireView().findViewById(R.id.fl_connect))
        ShadowLooper.idleMainLooper()
        assertTrue(shown(fragment).toString(), shown(fragment).contains("ConnectionFailFragment"))
        val dialog = (fragment.childFragmentManager.fragments + fragment.parentFragmentManager.fragments).filterIsInstance<ConnectionFailFragment>().first()
        // The confirm button's label is checked before it is tapped to close the dialog.
        assertEquals("OK", dialog.requireView().findViewById<TextView>(R.id.tv_connection_fail_confirm).text)
        tap(dialog.requireView().findViewById(R.id.tv_connection_fail_confirm))
        // until reports whether its condition came true; here that condition is the dialog no
        // longer being attached after the tap.
        assertTrue(until { !dialog.isAdded })
        // AppApplication keeps this ConnectivityManager for the JVM's later tests: online again.
        networks.forEach { (network, info, caps) -> shadowOf(connectivity).addNetwork(network, info); shadowOf(connectivity).setNetworkCapabilities(network, caps) }
    }

    @Test
    fun bannedBrandSeesOnlyThePolicyDialog() {
        // Robolectric's Build.BRAND is "robolectric".
        FirebaseRemoteConfig.setValue("ban_location", "[\"robolectric\"]")
        val fragment = homeFragment()
        // The exact list means the policy dialog replaces every other child dialog, not merely
        // joins them.
        assertEquals(listOf("PolicyFragment"), fragment.childFragmentManager.fragments.map { it.javaClass.simpleName })
        assertEquals("Exit", fragment.childFragmentManager.fragments.single().requireView().findViewById<TextView>(R.id.exitText).text)
    }

    @Test
    // a sandbox of its own, its app's first upgrade check answered by the backend stand-in
    @Config(instrumentedPackages = ["sandbox.HomeFragmentTest"])
    fun currentVersionGetsAnOptionalUpgradePromptOnce() {
        // The backend has to be running before the activity is built, because the first upgrade
        // check is made during startup.
        startBackend()
        val fragment = homeFragment()
        // The dialog is added asynchronously, so the test waits until it exists and has a view.
        assertTrue(until { fragment.childFragmentManager.findFragmentByTag("UpgradeFragment")?.view != null })
        val upgrade = fragment.childFragmentManager.findFragmentByTag("UpgradeFragment") as DialogFragment
        val cancel = upgrade.requireView().findViewById<View>(R.id.tv_upgrade_later)
        // A visible later button marks the prompt as optional, because the user may dismiss it.
        assertEquals(View.VISIBLE, cancel.visibility)
        tap(cancel)
        assertTrue(until { !upgrade.isAdded })
        // home again: the prompt was seen, so it stays away; its menu button opens the menu
        val again = homeFragment()
        assertNull(again.childFragmentManager.findFragmentByTag("UpgradeFragment"))
        tap(again.requireView().findViewById(R.id.iv_nav))
        // nextStartedActivity returns the intent that the nav button's tap started, and its
        // component names the activity launched.
        assertEquals(MenuActivity::class.java.name, shadowOf(again.requireActivity()).nextStartedActivity.component!!.className)
    }
}
