package com.miderex.core

import android.os.ParcelFileDescriptor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.vpn.api.f1_2

/**
 * Fills descriptorRef with the interface from establishVpn; the caller reads it after this returns
 * and treats null as failure.
 */
internal class EstablishVpnCoroutine(
    private val service: BaseVpnService,
    private val descriptorRef: Ref.ObjectRef<ParcelFileDescriptor>,
) {
    suspend fun run(scope: CoroutineScope) {
        val loaded = scope.launch(f1_2.b()) {
            service.tun2socksServer?.stop()
        }
        // The old server must be stopped before attach and load, so they never run against a
        // server still shutting down.
        loaded.join()
        service.tun2socksServer?.attach(scope)
        service.processPool?.load("libbcde.so")
        
        descriptorRef.element = service.establishVpn().await()
    }
}
