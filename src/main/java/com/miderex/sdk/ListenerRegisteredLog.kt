/*
 * Supplies a fixed log message text saying the status listener was registered.
 */
package com.miderex.sdk

internal object ListenerRegisteredLog : () -> String {
    override fun invoke(): String {
        return "startVpnServiceFromAnyWhere vpn status listener registered"
    }
}
