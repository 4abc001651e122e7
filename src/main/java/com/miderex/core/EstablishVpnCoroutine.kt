package com.miderex.core

import android.os.ParcelFileDescriptor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fills descriptorRef with the interface from establishVpn; the caller reads it after this returns
 * and treats null as failure.
 */
internal class EstablishVpnCoroutine(
    private val service: BaseVpnService,
    private val descriptorRef: Ref.ObjectRef<ParcelFileDescriptor>,
) {
    suspend fun run(scope: CoroutineScope) {
        val closed = scope.launch(Dispatchers.IO) {
            closeTunFd(service)
        }
        // The old TUN fd is closed first, then tun2socks and its process are stopped, so none of
        // them still runs against the interface being replaced.
        closed.join()
        service.tun2socksServer?.stop(scope)
        service.processPool?.stop("libbcde.so")
        
        descriptorRef.element = service.establishVpn().await()
    }
}
