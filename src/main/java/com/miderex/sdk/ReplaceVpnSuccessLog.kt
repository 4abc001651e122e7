/*
 * Supplies a fixed log message text reporting that replacing another VPN succeeded.
 */
package com.miderex.sdk

internal object ReplaceVpnSuccessLog : () -> String {
    override fun invoke(): String {
        return "replace other vpn success"
    }
}
