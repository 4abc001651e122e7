/*
 * Stops any VPN activity before the caller proceeds. It checks, in order, a pending start, a
 * pending stop, a live connection, and a failed service binding. Each check runs on its own, so
 * several can apply in one call.
 */
package com.miderex.sdk

import android.content.Context
import kotlinx.coroutines.cancelAndJoin

internal suspend fun VpnRepository.stopVpnAnywayAction(context: Context) {
    // 停止 VPN
    // Log message lambdas are only referenced here, never printed
    if (stopRequested.get()) {
        AbortPreConnectingLog
        // Waits until the start job has fully cancelled before stopping with code 5. It then
        // suspends until failState delivers a value.
        startVpnServiceJob?.cancelAndJoin()
        stopVpnServiceInternal(context, 5)
        failState.receive()
    }
    if (startRequested.get()) {
        AbortPreDisconnectingLog
        // Lets an in-progress stop job finish instead of cancelling it.
        stopVpnServiceJob?.join()
    }
    if (restartFlag.get()) {
        AbortPreConnectionLog
        stopVpnServiceFromAnyWhere(context, 1)
        failState.receive()
    }
    // When the service helper fails to initialize, it stops with code 10, the same code the start
    // action uses for this case.
    if (!ensureInitialized().await()) {
        BindVpnServiceErrorLog
        stopVpnServiceInternal(context, 10)
    }
}
