/*
 * Rebuilds the tunnel: closes the old descriptor, stops tun2socks and the libbcde.so process, then
 * stores the newly established descriptor in descriptorRef.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun ChangeAppsEstablish(
    service: BaseVpnService,
    descriptorRef: Ref.ObjectRef<ParcelFileDescriptor?>,
    scope: CoroutineScope
) {
    val job = scope.launch(Dispatchers.IO) {
        closeTunFd(service)
    }
    // Waiting here makes sure the old descriptor is closed before the new one is established.
    job.join()
    service.tun2socksServer?.stop(scope)
    service.processPool?.stop("libbcde.so")
    descriptorRef.element = service.establishVpn().await()
}
