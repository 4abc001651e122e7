package com.miderex.sdk

import android.content.Context

/**
 * Runs at most one pass at a time: a caller that finds startRequested already set returns at once.
 */
suspend fun VpnRepository.stopVpnServiceFromAnyWhereAction(context: Context, flags: Int) {
    if (!startRequested.compareAndSet(false, true)) return
    try {
    // The disconnecting broadcast goes out before waiting on initialization, so listeners hear it
    // even if the wait is long.
    onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING")
    val running = ensureInitialized().await()
    // Only when initialization reports running is the restart flag cleared; startRequested is
    // cleared on both paths, so later stops are not refused.
    if (running) {
        stopVpnServiceInternal(context, flags)
        startRequested.set(false)
        restartFlag.set(false)
    } else {
        // When not running, the stop always uses flag 10, whatever the caller passed.
        stopVpnServiceInternal(context, 10)
        startRequested.set(false)
    }
    } finally {
        startRequested.set(false)
    }
}
