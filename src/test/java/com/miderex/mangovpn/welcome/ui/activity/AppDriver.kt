package com.miderex.mangovpn.welcome.ui.activity

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.home2.HomeFragment
import com.miderex.mangovpn.ScreenTestSupport
import com.free.vpn.mango.proxy.unblock.R
import com.google.android.gms.ads.AdActivity
import com.miderex.mangovpn.ads.ui.NativeInterstitialActivity
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.mangovpn.home.ui.activity.UsageActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import com.miderex.sdk.exposed.VpnManagerTest
import stubs.socks.DnsResponder
import stubs.socks.HttpResponder
import stubs.socks.Socks5Server
import java.io.Closeable
import java.util.concurrent.TimeUnit

/**
 * Plays the phone for the start test and StartApp: the app's native library folder, the main
 * looper run while the app's threads work, the launcher followed to the home screen, the VPN
 * permission dialog answered, and the screen written out as text.
 */
object AppDriver {

    /**
     * What the system gives the installed app before its screens start: the manifest's providers
     * created (Robolectric creates none) and the native helpers as VpnManagerTest has them, with
     * what the probes reach through them (DNS, the web check).
     */
    fun device(): List<Closeable> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(app, it)
        }
        val dns = DnsResponder(0, emptyMap())
        val web = HttpResponder(0)
        VpnManagerTest.nativeStandIns(app, dns.port, web.port)
        return listOf(dns, web)
    }

    /** The proxies of the backend's server list (1080-1086) and their /status.json on 800. */
    fun servers(): List<Closeable> = (1080..1086).map { Socks5Server(it) } + HttpResponder(800)

    /** Runs the main looper (100 ms steps) until [done] or [seconds] pass; true when done. */
    fun runUntil(seconds: Int, done: () -> Boolean): Boolean {
        // seconds is wall-clock time. Each pass idles 100 ms of main looper time, then sleeps 20
        // ms of real time so the app's threads can move on. With a condition that is always false,
        // as in runUntil(n) { false }, it just drives the looper for n seconds and returns false.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        return true
    }

    /** Starts the launcher as the phone does and follows it to the home screen; the launcher, finished, stops. */
    fun launchToHome(): ActivityController<HomeActivity> {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        var next: android.content.Intent? = null
        // Polls for up to 20 s for the intent the welcome screen starts; nextStartedActivity
        // removes each intent it returns.
        runUntil(20) { next = shadowOf(welcome.get()).nextStartedActivity; next != null }
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup()
        // The welcome screen is torn down only if it finished itself.
        if (welcome.get().isFinishing) welcome.pause().stop().destroy()
        // Five more seconds of looper time let the home screen's startup work settle before the
        // caller inspects it.
        runUntil(5) { false }
        return home
    }

    /** Connects from home as the user does: connect, the permission granted; true once home shows it connected. */
    fun connect(home: HomeActivity): Boolean {
        ScreenTestSupport.tap(home.findViewById(R.id.fl_connect))
        return grantVpnPermission(home) &&
            runUntil(20) { home.findViewById<TextView>(R.id.statusText).text == "Stop" && home.findViewById<View>(R.id.contentView).isShown }
    }

    /** Stops the VPN from home as the user does: stop, confirm, close the ad screen it opens; the usage report's intent. */
    fun stopVpn(home: HomeActivity): Intent? {
        // While connected, the same button stops the VPN; the confirm dialog is expected within
        // the 2 s wait.
        ScreenTestSupport.tap(home.findViewById(R.id.fl_connect))
        runUntil(2) { false }
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        val confirm = fragment.childFragmentManager.findFragmentByTag("ExitDoubleConfirmDialog")!!
        ScreenTestSupport.tap(confirm.requireView().findViewById(R.id.tv_right_button))
        var report: Intent? = null
        // Each started activity is taken in turn. Ad screens are built and closed so the flow
        // moves on, and the loop ends only when the UsageActivity intent arrives. After 20 s
        // without it, the result is null.
        runUntil(20) {
            val next = shadowOf(home).nextStartedActivity
            when (next?.component?.className) {
                AdActivity::class.java.name -> Robolectric.buildActivity(AdActivity::class.java, next).setup().get().finish()
                NativeInterstitialActivity::class.java.name -> Robolectric.buildActivity(NativeInterstitialActivity::class.java, next).setup().get()
                    .findViewById<View>(R.id.iv_ad_close)?.let { ScreenTestSupport.tap(it) }
                UsageActivity::class.java.name -> report = next
            }
            report != null
        }
        return report
    }

    /** Answers the system's VPN permission dialog, once the app asks, with OK. */
    fun grantVpnPermission(activity: Activity): Boolean = runUntil(20) {
        val asked = shadowOf(activity).nextStartedActivityForResult
        // Only a request with code 3 is answered; any other result request taken here is dropped.
        if (asked != null && asked.requestCode == 3) {
            // A null prepare result makes later VpnService.prepare calls report the permission as
            // held, matching the OK sent to the activity.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        }
        asked != null && asked.requestCode == 3
    }

    /** The shown views as an indented tree, text views with their text. */
    fun screen(view: View, indent: String = ""): String {
        // Views that are not visible are left out, together with all their children.
        if (view.visibility != View.VISIBLE) return ""
        // A view with no id, or with an id that has no resource entry, gets an empty name instead
        // of failing.
        val name = if (view.id > 0) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val line = "$indent${view.javaClass.simpleName} $name$text\n"
        return if (view is ViewGroup) line + (0 until view.childCount).joinToString("") { screen(view.getChildAt(it), "$indent  ") } else line
    }
}
