/*
 * Builds one log line showing both app lists in their default list form, excluded list first.
 */
package com.miderex.core

class ProxyAppsLog(private val notUsingProxyApps: List<String>, private val usingProxyApps: List<String>) : () -> String {
    override fun invoke(): String {
        return "not using proxy apps is $notUsingProxyApps, using proxy apps is=$usingProxyApps"
    }
}
