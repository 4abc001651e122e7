/*
 * Builds a log line joining app names with spaces; a null list prints null.
 */
package com.miderex.core

class NotUsingVpnAppsLog(private val vpnApps: List<String>?) : () -> String {
    override fun invoke(): String {
        return "not using vpn apps is = ${vpnApps?.joinToString(" ")}"
    }
}
