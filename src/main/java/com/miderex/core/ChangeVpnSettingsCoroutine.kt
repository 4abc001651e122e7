/*
 * Applies a smooth-casting setting and, only when the service state is 2 and a reconnect is
 * requested, rebuilds the tunnel. EstablishVpnCoroutine stops the old tunnel and fills a shared
 * descriptor reference. A new Tun2SocksServer is then started on that descriptor, or the VPN is
 * stopped with code 31 if no descriptor was obtained.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext
import process.ProcessPool
import app.proxy.Tun2SocksServer
import kotlinx.coroutines.NonCancellable

internal class ChangeVpnSettingsCoroutine(
    private val smoothCasting: Boolean,
    private val service: BaseVpnService,
    private val reconnect: Boolean,
) {
    suspend fun run() {
        // Stored before the state check, so the setting changes even when no reconnect happens.
        BaseVpnService.smoothCasting = smoothCasting
        
        if (service.state != 2 || !reconnect) {
            return
        }
        
        val descriptorRef = Ref.ObjectRef<ParcelFileDescriptor>()
        
        // NonCancellable lets the teardown and re-establish finish even if the caller is
        // cancelled.
        withContext(service.bgDispatchers + NonCancellable) {
            EstablishVpnCoroutine(service, descriptorRef).run(this)
        }
        
        // Cleared first, so the check below starts a new server on the new descriptor.
        service.tun2socksServer = null
        service.needUpdateNotification = true
        
        if (descriptorRef.element == null) {
            service.stopVpn(31)
            return
        }
        
        if (service.processPool == null) {
            service.processPool = ProcessPool(ProcessPollErrorCoroutine(service))
        }
        
        if (service.tun2socksServer == null) {
            val server = Tun2SocksServer(
                service,
                service.processPool!!,
                descriptorRef.element!!,
                StopVpnOnExitAction(service)
            )
            server.start()
            service.tun2socksServer = server
        }
    }
}
