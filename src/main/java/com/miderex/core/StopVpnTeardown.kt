/*
 * Shuts down the VPN service's components in a fixed order: DNS guard, tun2socks, DNS server,
 * process pool, protect worker, traffic monitor and ACL dispatcher, then the tun descriptor and
 * the remaining resources, and last the foreground notification. Each worker is flagged as stopped
 * before its close job is launched. The two socket-based workers also get a one-byte write to
 * their local socket. Only the DNS guard job and the descriptor close are awaited here; the other
 * close jobs are launched and left to run.
 */
package com.miderex.core

import android.app.NotificationManager
import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import app.dns.AclStore
import app.dns.clearDomainsCoroutine
import dns.DnsServerStopCoroutine
import app.proxy.AclDispatcher
import app.proxy.closePacketDispatcher
import app.proxy.ProtectWorkerCloseJob
import app.proxy.QosResolver
import proxy.RunQosLoopCoroutine
import app.proxy.TrafficMonitorCloseWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import process.ProcessPoolStopCoroutine
import util.FileHelper

internal suspend fun StopVpnTeardown(
    service: BaseVpnService,
    scope: CoroutineScope
) {
    // withContext returns only after its launched child finishes, so the guard's loop job
    // completes before tun2socks is stopped.
    withContext(Dispatchers.IO) {
        service.dnsGuard?.let {
            it.running.set(false)
            launch { RunQosLoopCoroutine(it) }
        }
    }

    service.tun2socksServer?.stop(scope)

    service.dnsServer?.let {
        // The resolver is stopped only if it was still registered in the shared cache; removing it
        // first means a second teardown finds nothing to stop.
        QosResolver.resolverCache.remove(it)?.let {
            it.running = false
            scope.launch { DnsServerStopCoroutine(it) }
        }
    }

    service.processPool?.let {
        // Uses a fresh scope on bgDispatchers, so the pool stop is not tied to the caller's scope.
        val globalScope = CoroutineScope(service.bgDispatchers)
        globalScope.launch { ProcessPoolStopCoroutine(it, globalScope) }
    }

    service.protectWorker?.let {
        it.running.set(false)

        // After running is cleared, this connects to the worker's filesystem socket and writes one
        // byte; any exception, such as nothing listening, is swallowed.
        try {
            val localSocket = LocalSocket(LocalSocket.SOCKET_STREAM)
            val address = LocalSocketAddress(
                FileHelper.protectSocketFile(it.context).absolutePath,
                LocalSocketAddress.Namespace.FILESYSTEM
            )
            localSocket.connect(address)
            localSocket.outputStream.write(0)
            localSocket.close()
        } catch (e: Exception) {
        }

        AclStore.running.set(false)

        if (BaseVpnService.useBypassHost || BaseVpnService.usePassHost) {
            // cancel pending clear job
            AclStore.clearJob?.cancel()
            // reset the status of every domain
            AclStore.domains.forEach { it.status = 0 }
            // Launched on GlobalScope, so the clear job can outlive the caller's scope; the handle
            // is stored so the next teardown can cancel it.
            AclStore.clearJob =
                GlobalScope.launch(AclStore.dispatcher) { clearDomainsCoroutine() }
        }

        scope.launch { ProtectWorkerCloseJob(it).close() }
    }

    service.trafficMonitor?.let {
        it.running.set(false)

        // Same one-byte socket write as for the protect worker, sent here to the monitor socket.
        try {
            val localSocket = LocalSocket(LocalSocket.SOCKET_STREAM)
            val address = LocalSocketAddress(
                FileHelper.monitorSocketFile(it.context).absolutePath,
                LocalSocketAddress.Namespace.FILESYSTEM
            )
            localSocket.connect(address)
            localSocket.outputStream.write(0)
            localSocket.close()
        } catch (e: Exception) {
        }

        scope.launch { TrafficMonitorCloseWorker(it).close() }
    }

    service.aclDispatcher?.let {
        // The dispatcher is marked stopped and released, and all four shared static caches are
        // emptied before its close job is launched.
        it.stopped.set(true)
        it.release()

        AclDispatcher.ipCache.clear()
        AclDispatcher.domainCache.clear()
        AclDispatcher.uidCache.clear()
        AclDispatcher.portCache.clear()

        scope.launch { closePacketDispatcher(it) }
    }

    // Joined so that closeResource and the notification handling run only after the descriptor is
    // closed.
    val job = scope.launch(Dispatchers.IO) {
        service.tunfd?.close()
        service.tunfd = null
    }
    job.join()

    service.closeResource()

    // Without the persistent notification, the service leaves the foreground and cancels the
    // ongoing notification; otherwise the notification is shown again on the main thread, with the
    // flags rechecked there because they may have changed.
    if (!service.hasShownAllTimeNotification) {
        service.stopForeground(true)
        val manager =
            service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(BaseVpnService.ONGOING_NOTIFICATION_ID)
    } else {
        GlobalScope.launch(Dispatchers.Main) {
            BaseVpnService.TAG.d { "notification start again" }
            if (service.enableNotification && service.hasShownAllTimeNotification) {
                service.showAllTimeNotification(service.mConfigureIntent)
            }
        }
    }
    // Cleared only as the last step, after every teardown step has been issued.
    service.onShot = false
}
