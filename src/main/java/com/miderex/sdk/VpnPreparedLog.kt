/*
 * Supplies a fixed log message text reporting that the VpnService has been prepared.
 */
package com.miderex.sdk

internal object VpnPreparedLog: () -> String {
    override fun invoke(): String {
        return "VpnService has prepared"
    }
}
