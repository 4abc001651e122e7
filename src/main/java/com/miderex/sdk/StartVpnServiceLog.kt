/*
 * Supplies a fixed log message text marking the start of the VPN service launch.
 */
package com.miderex.sdk

internal object StartVpnServiceLog : () -> String {
    override fun invoke(): String {
        return "startVpnServiceFromAnyWhere start"
    }
}
