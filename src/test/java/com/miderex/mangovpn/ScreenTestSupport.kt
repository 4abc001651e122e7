/*
 * Shared helpers for the Robolectric screen tests. One starts the local backend and points the
 * app's remote-config URLs at it, one runs the main looper until a condition holds, and one taps a
 * view through its window. Both until and tap idle the main looper, so work that views and
 * callbacks post runs before the test checks.
 */
package com.miderex.mangovpn

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.network.LocationStore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import stubs.backend.Backend

/** Screen tests: the backend stand-in, and waiting on the main looper. */
object ScreenTestSupport {
    /**
     * One port for the whole run: the app keeps its Retrofit clients (and their base URLs) across
     * tests and builds them while it starts, so call this from @BeforeClass too.
     */
    fun startBackend(): Backend {
        // The port is chosen once per JVM: a free port is taken from a throwaway socket and kept
        // in the system property, so later calls find the property set and keep that port.
        if (System.getProperty("backend.port") == null)
            System.setProperty("backend.port", ServerSocket(0).use { it.localPort }.toString())
        val backend = Backend.start()
        // All three base URLs point at the same backend, under different paths.
        FirebaseRemoteConfig.setValue("base_url", backend.url() + "/v1/lightsail/")
        FirebaseRemoteConfig.setValue("base_feedback_url", backend.url() + "/fb")
        FirebaseRemoteConfig.setValue("base_img_url", backend.url() + "/img/")
        System.setProperty("sdk.base.url", backend.url() + "/")
        // Play services is not on the test device; its advertising id is the user the backend knows.
        LocationStore::class.java.getDeclaredField("cachedAdvertisingId").apply { isAccessible = true }.set(null, "test-ad-id")
        return backend
    }

    /** Runs the main looper, its clock going with real time, until [done] or [seconds]. */
    fun until(seconds: Int = 15, done: () -> Boolean): Boolean {
        // With the default of 15 seconds, the deadline is 15000 ms of wall clock.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Each round advances the looper clock by 30 ms, checks [done], then sleeps 30 ms so
            // other threads can progress; a false result means the deadline passed, and callers
            // assert on it.
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(30)
        }
        return false
    }

    /**
     * Taps [view] as a finger does: a touch down and up at its centre, sent through its window, so
     * a control that is not shown, has no size or lies under another view is not clicked.
     */
    fun tap(view: View) {
        // Idling first lets pending layout give the view its size and position.
        ShadowLooper.idleMainLooper()
        assertTrue("${if (view.id > 0) view.resources.getResourceEntryName(view.id) else view} is not shown with a size", view.isShown && view.width > 0 && view.height > 0)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Both events share one timestamp and hit the view's centre; a view at (100, 200) in
            // its window, sized 80 by 40, is touched at (140, 220).
            val event = MotionEvent.obtain(time, time, it, at[0] + view.width / 2f, at[1] + view.height / 2f, 0)
            // The events are dispatched from the root view, so the normal hit-testing of the view
            // tree picks the target.
            view.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
        // Idling afterwards runs click handlers the view posted before the caller checks the
        // result.
        ShadowLooper.idleMainLooper()
    }
}

/** A package nothing is in: naming it gives the screen tests their own Robolectric sandbox. */
const val SCREEN_SANDBOX = "screens.sandbox"
