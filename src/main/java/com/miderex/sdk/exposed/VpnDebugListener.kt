/*
 * Debug callbacks for per-nation ping errors and the time spent on each named step.
 */
package com.miderex.sdk.exposed

interface VpnDebugListener {

    fun onPingError(nation: String, errorCode: Int, e: Exception)
    fun onEveryStepTimeConsumed(step: String, timeConsumed: Long)
}
