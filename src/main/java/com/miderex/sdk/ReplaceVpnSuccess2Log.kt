/*
 * Supplies a fixed log message text reporting a replace success, distinct from
 * ReplaceVpnSuccessLog.
 */
package com.miderex.sdk

internal object ReplaceVpnSuccess2Log : () -> String {
    override fun invoke(): String {
        return "replace other vpn success2"
    }
}
