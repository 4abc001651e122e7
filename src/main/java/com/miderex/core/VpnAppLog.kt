/*
 * Builds a log line stating that the named app is using the VPN.
 */
package com.miderex.core

class VpnAppLog(private val appName: String) : () -> String {
    override fun invoke(): String {
        return "this app $appName is using vpn"
    }
}
