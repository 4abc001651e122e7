/*
 * Test application that resets the VPN singletons at each start and makes AppVpnService bindable.
 * The binder registered with the shadow application creates the real service only when something
 * first asks it for an interface. It keeps that service in the companion field and forwards every
 * later query to it.
 */
package com.miderex.mangovpn

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IInterface
import app.home.MangoRepository
import app.location2.ConnectionRepository
import com.miderex.sdk.VpnRepository
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The manifest's AppApplication with its VPN service bindable as on a device: Robolectric hands a
 * bindService the binder registered here (else null), and the service is created on the first use
 * of the binder, as the system creates a bound service.
 */
class VpnTestApplication : AppApplication() {
    override fun onCreate() {
        // a new process: the SDK's singletons start anew (Robolectric keeps statics between tests)
        VpnRepository.instance = null
        ConnectionRepository.instance = null
        MangoRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        carrier.config.DeviceStore.instance = carrier.config.DeviceStore()
        service = null
        val bind = Intent(this, AppVpnService::class.java).setAction("com.miderex.core.VPN_SERVICE_ACTION_BIND")
        val binder = object : Binder() {
            // The lazy delegate builds the service once per binder, so later queries reach the
            // same service.
            val real by lazy {
                service = Robolectric.buildService(AppVpnService::class.java, bind).create().get()
                service!!.onBind(bind)!!
            }
            // Only queryLocalInterface is forwarded, so a caller gets the local interface of the
            // binder that the service's onBind returned.
            override fun queryLocalInterface(descriptor: String): IInterface? = real.queryLocalInterface(descriptor)
        }
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, AppVpnService::class.java), binder)
        // Runs last, so any bind made during the app's start finds the binder already registered.
        super.onCreate()
    }

    companion object {
        var service: AppVpnService? = null
    }
}
