/*
 * Builds a log line listing the VPN apps separated by single spaces.
 */
package com.miderex.core

class VpnAppsLog(private val vpnApps: List<String>) : () -> String {
    override fun invoke(): String {
        return "using vpn apps is = ${vpnApps.joinToString(" ")}"
    }
}
