package com.miderex.mangovpn.welcome.ui.activity

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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

    fun device() {
        ApplicationProvider.getApplicationContext<Application>().applicationInfo.nativeLibraryDir = "/data/app/lib"
    }

    /**
     * The proxies of the backend's server list (1080-1083) and what the probes reach through them
     * (DNS, the web check, /status.json on 800), with the native helpers as VpnManagerTest has them.
     */
    fun servers(): List<Closeable> {
        val dns = DnsResponder(0, emptyMap())
        val web = HttpResponder(0)
        VpnManagerTest.nativeStandIns(ApplicationProvider.getApplicationContext(), dns.port, web.port)
        return (1080..1083).map { Socks5Server(it) } + listOf(dns, web, HttpResponder(800))
    }

    /** Runs the main looper (100 ms steps) until [done] or [seconds] pass; true when done. */
    fun runUntil(seconds: Int, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        return true
    }

    /** Starts the launcher as the phone does and follows it to the home screen. */
    fun launchToHome(): HomeActivity {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        runUntil(20) { next = shadowOf(welcome).nextStartedActivity; next != null }
        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        runUntil(5) { false }
        return home
    }

    /** Answers the system's VPN permission dialog, once the app asks, with OK. */
    fun grantVpnPermission(activity: Activity): Boolean = runUntil(20) {
        val asked = shadowOf(activity).nextStartedActivityForResult
        if (asked != null && asked.requestCode == 3) {
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        }
        asked != null && asked.requestCode == 3
    }

    /** The shown views as an indented tree, text views with their text. */
    fun screen(view: View, indent: String = ""): String {
        if (view.visibility != View.VISIBLE) return ""
        val name = if (view.id > 0) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val line = "$indent${view.javaClass.simpleName} $name$text\n"
        return if (view is ViewGroup) line + (0 until view.childCount).joinToString("") { screen(view.getChildAt(it), "$indent  ") } else line
    }
}
