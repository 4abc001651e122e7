/*
 * Supplies a fixed log message text reporting that fetching VPN servers failed.
 */
package com.miderex.sdk

internal object FetchServersFailLog : () -> String {
    override fun invoke(): String {
        return "fetch vpn servers fail"
    }
}
