/*
 * Callback that stops the VPN with code 33; Tun2SocksServer receives it as its exit action.
 */
package com.miderex.core

class StopVpnOnExitAction(private val service: BaseVpnService) : () -> Unit {
    override fun invoke() {
        service.stopVpn(33)
    }
}
