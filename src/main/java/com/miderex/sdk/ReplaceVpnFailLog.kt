/*
 * Supplies a fixed log message text reporting that replacing another VPN failed.
 */
package com.miderex.sdk

internal object ReplaceVpnFailLog : () -> String {
    override fun invoke(): String {
        return "replace other vpn fail"
    }
}
