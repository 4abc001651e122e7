/*
 * Tests InstallReferrerSource against a simulated Play Store referrer service. installPlayStore
 * registers the package, the service and its bind intent filter with Robolectric, and binds a stub
 * whose c call answers with the given referrer string. The referrer client's callbacks run on the
 * main looper, so awaitOnMainLooper keeps idling that looper while the fetch runs on the IO
 * dispatcher. The tests cover a campaign referrer that is parsed and stored, an organic one that
 * yields null, and a device with no Play Store that yields null.
 */
package app.attribution

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the Play Store's side of the install-referrer service: answers with [referrer]. */
fun installPlayStore(app: Application, referrer: String, onAsked: () -> Unit = {}) {
    // The Play Store's package name and the component the referrer client binds to.
    val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
    val packages = shadowOf(app.packageManager)
    packages.installPackage(PackageInfo().apply {
        packageName = service.packageName
        @Suppress("DEPRECATION")
        versionCode = 80837300
    })
    // The service must be both registered and matched by the bind action's intent filter before
    // the client can resolve it.
    packages.addServiceIfNotPresent(service)
    packages.addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
    // Any bind to this component is handed this stub. onAsked runs each time the referrer is
    // requested, before the answer is filled in.
    shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
        override fun c(request: Bundle) = Bundle().apply {
            onAsked()
            putString("install_referrer", referrer)
        }
    })
}

/** Runs the main looper (where the referrer client and its callbacks live) until [task] is done. */
fun <T> awaitOnMainLooper(task: Deferred<T>): T {
    // Gives the task at most 10 s. Each round drains the main looper's queue, then sleeps 20 ms so
    // the IO coroutine can make progress.
    val end = System.currentTimeMillis() + 10_000
    while (!task.isCompleted && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // If the deadline passed first, this await blocks until the task finishes, because the looper
    // is no longer idled.
    return runBlocking { task.await() }
}

@RunWith(RobolectricTestRunner::class)
class InstallReferrerSourceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun fetch() = awaitOnMainLooper(GlobalScope.async(Dispatchers.IO) {
        // AttributionContext.context is set before the fetch, since the source reads it while
        // running.
        AttributionContext.context = app
        InstallReferrerSource().fetchInstallReferrer(app)
    })

    @Test
    fun playReferrerGivesSourceAndCampaignAndIsStored() {
        installPlayStore(app, "utm_source=adnet&utm_campaign=spring")
        assertEquals(Pair("adnet", "spring"), fetch())
        val stored = runBlocking { PreferencesKeys.preferencesFlow.first()[PreferencesKeys.installReferrerKey] }
        // The stored form is rebuilt from the parsed parts: the missing medium comes back as
        // "unknown", and the parameters are put in source, medium, campaign order.
        assertEquals("utm_source=adnet&utm_medium=unknown&utm_campaign=spring", stored)
    }

    @Test
    fun organicReferrerGivesNull() {
        installPlayStore(app, "utm_source=google-play&utm_medium=organic")
        // A google-play source with organic medium counts as no attribution.
        assertNull(fetch())
    }

    @Test
    fun noPlayStoreGivesNullInsteadOfWaiting() {
        // With no Play Store installed, the fetch ends with null within the 10 s window instead of
        // hanging.
        assertNull(fetch())
    }
}
