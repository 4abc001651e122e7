/*
 * Supplies a fixed log message text marking the start of waiting for the prepare result.
 */
package com.miderex.sdk

internal object PrepareVpnLog : () -> String {
    override fun invoke(): String {
        return "VpnService.prepare(context) start receiving result"
    }
}
