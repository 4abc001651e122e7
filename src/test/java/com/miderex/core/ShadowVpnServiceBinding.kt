/*
 * Answers the control bind asynchronously: bindService returns true at once and does its work in a
 * task posted to the main looper, so the connection arrives only after that looper runs. The task
 * registers the service's onBind binder for the intent with the application's shadow, then calls
 * the default bind, which hands that binder to the ServiceConnection.
 */
package com.miderex.core

import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.miderex.mangovpn.AppVpnService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Stands in for the device binding the app's VPN service, which Robolectric answers with a null
 * binder: the control bind ("com.miderex.core.VPN_SERVICE_ACTION_BIND") creates AppVpnService once
 * on the main looper and connects with the binder its onBind gives. Other binds go as Robolectric has them.
 * Tests use it with @Config(shadows = [ShadowVpnServiceBinding::class]).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
class ShadowVpnServiceBinding : ShadowContextImpl() {

    @Implementation
    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean {
        if (intent.action != "com.miderex.core.VPN_SERVICE_ACTION_BIND") return super.bindService(intent, conn, flags)
        Handler(Looper.getMainLooper()).post {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            // A service left from another test's application fails the identity check, so a fresh
            // one is created for this application and kept in running.
            val service = running?.takeIf { it.application === app } ?: Robolectric.buildService(AppVpnService::class.java, intent).create().get().also { running = it }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
            super.bindService(intent, conn, flags)
        }
        return true
    }

    companion object {
        /** The one service instance the binds of this test's application reach. */
        @JvmStatic
        var running: AppVpnService? = null
    }
}
