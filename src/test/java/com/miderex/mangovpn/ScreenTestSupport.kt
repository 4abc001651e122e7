package com.miderex.mangovpn

import android.content.ComponentName
import android.content.Intent
import app.network.LocationStore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.backend.Backend

/** Screen tests: the VPN service binder the device would hand over, and waiting on the main looper. */
object ScreenTestSupport {
    /**
     * One port for the whole run: the app keeps its Retrofit clients (and their base URLs) across
     * tests and builds them while it starts, so call this from @BeforeClass too.
     */
    fun startBackend(): Backend {
        if (System.getProperty("backend.port") == null)
            System.setProperty("backend.port", ServerSocket(0).use { it.localPort }.toString())
        val backend = Backend.start()
        FirebaseRemoteConfig.setValue("base_url", backend.url() + "/v1/lightsail/")
        FirebaseRemoteConfig.setValue("base_feedback_url", backend.url() + "/fb")
        FirebaseRemoteConfig.setValue("base_img_url", backend.url() + "/img/")
        System.setProperty("sdk.base.url", backend.url() + "/")
        // Play services is not on the test device; its advertising id is the user the backend knows.
        LocationStore::class.java.getDeclaredField("cachedAdvertisingId").apply { isAccessible = true }.set(null, "test-ad-id")
        return backend
    }

    /**
     * The binder the device hands over for the app's bind. The app binds while it starts, before a
     * test can set it; Robolectric then answers that bind with a null name, so it is answered again here.
     */
    fun bindVpnService() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, AppVpnService::class.java).setAction("com.miderex.core.VPN_SERVICE_ACTION_BIND")
            .putExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", false)
        val service = Robolectric.buildService(AppVpnService::class.java, intent)
        val name = ComponentName(app, AppVpnService::class.java)
        val binder = service.get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
        val bound = shadowOf(app).boundServiceConnections
        val answer = { try { ShadowLooper.idleMainLooper() } catch (e: NullPointerException) { bound.forEach { it.onServiceConnected(name, binder) } } }
        // The app binds from a background thread while it starts: wait up to 2 s for it.
        val end = System.currentTimeMillis() + 2000
        while (bound.isEmpty() && System.currentTimeMillis() < end) { answer(); Thread.sleep(20) }
        answer()
        service.create()
    }

    /** Runs the main looper, its clock going with real time, until [done] or [seconds]. */
    fun until(seconds: Int = 15, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(30)
        }
        return false
    }
}

/** A package nothing is in: naming it gives the screen tests their own Robolectric sandbox. */
const val SCREEN_SANDBOX = "screens.sandbox"
