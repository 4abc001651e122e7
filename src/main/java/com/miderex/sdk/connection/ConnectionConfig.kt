/*
 * Carries connection settings that Gson can map, and can only be created through the nested
 * Builder because the constructor is private. Each Builder setter changes one shared
 * ConnectionConfig instance. build() applies the strategy, checks what that strategy requires,
 * saves the config (and the proxy host mode when set) to SettingsStore, and returns it. Call order
 * matters: proxyHostMode must be set before remoteHostList or localDnsList, because those throw
 * otherwise.
 */
package com.miderex.sdk.connection

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import com.miderex.sdk.exposed.model.Server

import app.location2.SettingsStore

@Keep
class ConnectionConfig private constructor() {

    @SerializedName("cityId")
    var cityId: Int? = null

    @SerializedName("strategy")
    var connectStrategy: Int = ConnectStrategy.AUTO_CONNECT

    @SerializedName("nation")
    var nationCode: String? = null

    @SerializedName("proxyHostMode")
    var proxyHostMode: Int? = null

    /**
     * Rate defaults that only passRateConfig changes; no range check is applied to them.
     */
    @SerializedName("dropRate")
    var dropRate: Float = 0.95f

    @SerializedName("errorRate")
    var errorRate: Float = 0.15f

    @SerializedName("tcpFailRate")
    var tcpFailRate: Float = 0.95f

    @SerializedName("hostList")
    var hostList: ArrayList<String> = arrayListOf()

    @SerializedName("remoteHostList")
    var remoteHostList: ArrayList<String> = arrayListOf()

    @SerializedName("localDnsList")
    var localDnsList: ArrayList<String> = arrayListOf()

    @SerializedName("quickConnectServer")
    var quickConnectServer: Server? = null

    @SerializedName("isPremium")
    var isPremium: Boolean = false

    @SerializedName("groupId")
    var groupId: Int = -1

    @Keep
    class Builder(private val connectStrategy: Int = ConnectStrategy.AUTO_CONNECT) {

        /**
         * One instance is shared by every setter and returned by build(), so calling setters on
         * the builder after build() also changes the config already returned.
         */
        private val config: ConnectionConfig = ConnectionConfig()

        fun build(): ConnectionConfig {
            // Applied at build time, so every build() writes the strategy the builder was
            // constructed with.
            config.connectStrategy = connectStrategy

            // USER_SELECT_COUNTRY needs country(), USER_SELECT_REGION needs city(), and
            // SPECIFIED_SERVER needs quickConnectServer(); other strategies have no prerequisites.
            if (connectStrategy == ConnectStrategy.USER_SELECT_COUNTRY && config.nationCode.isNullOrEmpty())
                throw IllegalArgumentException("please call Builder.country() first!")

            if (connectStrategy == ConnectStrategy.USER_SELECT_REGION && config.cityId == null)
                throw IllegalArgumentException("please call Builder.city() first!")

            if (config.connectStrategy == ConnectStrategy.SPECIFIED_SERVER && config.quickConnectServer == null)
                throw IllegalArgumentException("Please call Builder.quickConnectServer() first!")

            // Saving happens only after every check passes, so a build() that throws stores
            // nothing.
            SettingsStore.setConnectionConfig(config)
            // The proxy host mode is saved separately and only when it was set; otherwise its
            // stored value is left alone.
            config.proxyHostMode?.let { SettingsStore.setProxyHostMode(it) }

            return config
        }

        fun city(cityId: Int): Builder {
            config.cityId = cityId
            return this
        }

        fun city(server: Server): Builder {
            config.cityId = server.cityId
            return this
        }

        fun country(nationAbbreviation: String): Builder {
            // Only the length is checked, so "US" and "u1" both pass and keep their case.
            if (nationAbbreviation.length != 2)
                throw IllegalArgumentException("nation abbreviation code must be 2 letters")

            config.nationCode = nationAbbreviation

            return this
        }

        fun country(server: Server): Builder {
            // A missing abbreviation throws instead of clearing any nation code already set.
            config.nationCode =
                server.abbreviation ?: throw IllegalArgumentException("server did not contains argument abbreviation")

            return this
        }

        /**
         * proxy strategy, unset by default
         * @param mode one of the VpnManager.HOST_PROXY_MODE_* constants
         */
        fun proxyHostMode(mode: Int): Builder {
            config.proxyHostMode = mode
            return this
        }

        /***
         * @param dropRate the control message drop rate
         * @param errorRate the data package error rate
         * @param tcpFailRate the tcp setup fail rate
         */
        fun passRateConfig(dropRate: Float, errorRate: Float, tcpFailRate: Float): Builder {
            config.dropRate = dropRate
            config.errorRate = errorRate
            config.tcpFailRate = tcpFailRate
            return this
        }

        /***
         * adds the hosts that are not yet in the host list
         * @param newHostList The default is empty
         */
        fun hostList(newHostList: ArrayList<String>): Builder {

            // Entries are compared only with hosts already in config, not with each other, so
            // adding ["a", "a"] to an empty list stores "a" twice.
            val diffHosts = arrayListOf<String>()
            newHostList.forEach {
                if (!config.hostList.contains(it))
                    diffHosts.add(it)
            }
            config.hostList.addAll(diffHosts)

            return this
        }

        /**
         * requires proxyHostMode VpnManager.HOST_PROXY_MODE_TRANSPARENT,
         * adds the remote hosts that are not yet in the list
         * @param remote default is empty
         */
        fun remoteHostList(remote: ArrayList<String>): Builder {

            // 102: VpnManager.HOST_PROXY_MODE_TRANSPARENT
            if (config.proxyHostMode == null ||
                config.proxyHostMode != 102
            )
                // Throws unless the mode is exactly 102; an unset mode also fails, so
                // proxyHostMode(102) must be called first.
                throw IllegalArgumentException("Please call set the proxyHostMode to VpnManager.HOST_PROXY_MODE_TRANSPARENT first!")

            // Same filtering as hostList: duplicates inside the argument itself are kept.
            val diffHost = arrayListOf<String>()
            remote.forEach {
                if (!config.remoteHostList.contains(it))
                    diffHost.add(it)
            }

            config.remoteHostList.addAll(diffHost)

            return this
        }

        /**
         * requires proxyHostMode VpnManager.HOST_PROXY_MODE_BLACK_LIST,
         * adds the local dns entries that are not yet in the list
         * @param local default is empty
         */
        fun localDnsList(local: ArrayList<String>): Builder {

            // 100: VpnManager.HOST_PROXY_MODE_BLACK_LIST
            if (config.proxyHostMode == null ||
                config.proxyHostMode != 100
            )
                // Throws unless the mode is exactly 100, including when no mode has been set.
                throw IllegalArgumentException("Please call set the proxyHostMode to VpnManager.HOST_PROXY_MODE_BLACK_LIST first!")

            val diffHost = arrayListOf<String>()
            local.forEach {
                if (!config.localDnsList.contains(it))
                    diffHost.add(it)
            }

            config.localDnsList.addAll(diffHost)

            return this
        }

        fun quickConnectServer(server: Server): Builder {
            // Has no strategy check of its own; build() requires it only for SPECIFIED_SERVER.
            config.quickConnectServer = server
            return this
        }

        /**
         * set the target region to connection is premium or not
         * @param isPremium Defaults are not premium
         */
        fun isPremium(isPremium: Boolean): Builder {
            // When there is no stored server list or no premium servers, the call is ignored and
            // isPremium keeps its earlier value.
            val allServers2 = SettingsStore.getAllServers()
            val premiumServers = allServers2?.premiumServers
            // only applied when premium servers are available
            if (allServers2 == null || premiumServers.isNullOrEmpty()) return this

            config.isPremium = isPremium
            return this
        }

        fun groupId(groupId: Int): Builder {
            config.groupId = groupId
            return this
        }
    }
}
