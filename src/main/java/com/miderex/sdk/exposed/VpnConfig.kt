/*
 * Holds the VPN options produced by VpnBuilder.build. All fields stay mutable, and daemon and
 * enableNotification have no default, so callers must pass them, null allowed.
 */
package com.miderex.sdk.exposed

class VpnConfig(
        var uuid: String? = null,
        var daemon: Boolean?,
        var enableNotification: Boolean?,
        var banCities: List<String>? = null,
        var banOperator: List<Int>? = null,
        var backupsCount: Int = 5,
        var proxyConnectTimeout: Long = 30000,
        var serversFetchTimeout: Long = 10000,
        var proxyListMode: Int = 2,
        var proxyHostMode: Int = 100,
        var usingNewAdsServers: Boolean = true,
        var debug: Boolean = false,
        var isNewUser: Boolean = false
)
