/*
 * Callback that stops the VPN with code 33 when invoked.
 */
package com.miderex.core

internal class ChangeAppsStopVpn(
    private val service: BaseVpnService
) : () -> Unit {
    override fun invoke() {
        service.stopVpn(33)
    }
}
