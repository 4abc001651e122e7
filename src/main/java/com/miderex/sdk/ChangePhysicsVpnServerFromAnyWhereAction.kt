/*
 * Switches the VPN to another server from any caller. It first cancels or waits out any start or
 * stop already in flight, and tears down a connected tunnel. If initialization then reports the
 * service running, it starts the VPN again; otherwise it stops with a different flag.
 */
package com.miderex.sdk

import android.content.Context
import analysis.BuryingPoint
import analysis.changeVpn
import com.miderex.sdk.exposed.Debugger
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

suspend fun VpnRepository.changePhysicsVpnServerFromAnyWhereAction(context: Context) {
    if (stopRequested.get()) {
        Debugger.print("vpn connecting, abort change server")
        startVpnServiceJob?.cancelAndJoin()
        stopVpnServiceInternal(context, 5)
        // Suspends until failState yields a value, which VpnServiceConnection offers on binder
        // death or disconnect.
        failState.receive()
    }
    if (startRequested.get()) {
        Debugger.print("vpn disconnecting, abort change server")
        stopVpnServiceJob?.join()
    }
    if (restartFlag.get()) {
        Debugger.print("vpn connected, start change server")
        stopVpnServiceFromAnyWhere(context, 2)
        failState.receive()
    }
    val running = ensureInitialized().await()
    if (running) {
        BuryingPoint.changeVpn()
        startVpnServiceFromAnyWhere(context)
    } else {
        Debugger.print("vpn process not bounded, start binding vpn process")
        stopVpnServiceInternal(context, 10)
    }
}
