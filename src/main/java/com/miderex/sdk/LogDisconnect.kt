/*
 * Passes a closed session's traffic, which may be null, and its close reason straight to the
 * disconnect-end analytics event.
 */
package com.miderex.sdk

import analysis.BuryingPoint
import analysis.disconnectEnd
import com.miderex.core.analyse.Traffic

/**
 * Hands the closed session's traffic and close reason to the disconnect analytics.
 */
internal fun VpnRepository.logDisconnect(traffic: Traffic?, reason: Int) {
    BuryingPoint.disconnectEnd(traffic, reason)
}
