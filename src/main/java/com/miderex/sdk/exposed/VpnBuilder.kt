/*
 * Fluent builder that collects VPN options, with each setter storing one value and returning the
 * same builder, and build copying them all into a new VpnConfig. Unset values keep the defaults
 * here, which can differ from VpnConfig's own: backupsCount starts at 3 here but 5 in VpnConfig.
 * The three host-mode setters share proxyHostMode: a true argument sets 100, 101 or 102 and false
 * leaves it unchanged, so the last true call wins.
 */
package com.miderex.sdk.exposed

class VpnBuilder {
    private var uuid: String? = null
    private var banCities: List<String>? = null
    private var banOperator: List<Int>? = null
    /**
     * Left null when showPreConnectingNotification is never called, and build passes that null
     * through to VpnConfig.daemon.
     */
    private var daemon: Boolean? = null
    private var enableNotification: Boolean? = null
    private var backupsCount = 3
    private var debug = false
    private var proxyConnectTimeout: Long = 30000
    private var serversFetchTimeout: Long = 10000
    private var proxyListMode = 2
    private var proxyHostMode = 100
    private var usingNewAdsServers = true
    private var isNewUser = false

    /**
     * Each call returns a new VpnConfig, so later builder changes do not affect configs already
     * built.
     */
    fun build(): VpnConfig {
        return VpnConfig(uuid, daemon, enableNotification, banCities, banOperator, backupsCount,
                proxyConnectTimeout = proxyConnectTimeout, serversFetchTimeout = serversFetchTimeout,
                proxyListMode = proxyListMode, proxyHostMode = proxyHostMode,
                usingNewAdsServers = usingNewAdsServers, debug = debug, isNewUser = isNewUser)
    }

    fun debug(debug: Boolean): VpnBuilder {
        this.debug = debug
        return this
    }

    fun enableVpnNotification(enabled: Boolean): VpnBuilder {
        enableNotification = enabled
        return this
    }

    fun isNewUser(isNewUser: Boolean): VpnBuilder {
        this.isNewUser = isNewUser
        return this
    }

    fun proxyListMode(proxyListMode: Int): VpnBuilder {
        this.proxyListMode = proxyListMode
        return this
    }

    fun setBackupCount(backupsCount: Int): VpnBuilder {
        this.backupsCount = backupsCount
        return this
    }

    fun setProxyConnectTimeout(proxyConnectTimeout: Long): VpnBuilder {
        this.proxyConnectTimeout = proxyConnectTimeout
        return this
    }

    fun setServersFetchTimeout(serversFetchTimeout: Long): VpnBuilder {
        this.serversFetchTimeout = serversFetchTimeout
        return this
    }

    /**
     * Stores into daemon, which VpnConfig carries under that name.
     */
    fun showPreConnectingNotification(enabled: Boolean): VpnBuilder {
        daemon = enabled
        return this
    }

    fun usingBypassHost(usingBypassHost: Boolean): VpnBuilder {
        if (usingBypassHost) {
            proxyHostMode = 100
        }
        return this
    }

    fun usingNewAdsServers(usingNewAdsServers: Boolean): VpnBuilder {
        this.usingNewAdsServers = usingNewAdsServers
        return this
    }

    fun usingPassHost(usingPassHost: Boolean): VpnBuilder {
        if (usingPassHost) {
            proxyHostMode = 101
        }
        return this
    }

    fun usingTransparentProxy(usingTransparentProxy: Boolean): VpnBuilder {
        if (usingTransparentProxy) {
            proxyHostMode = 102
        }
        return this
    }
}
