/*
 * Supplies the log texts of the later connect steps as functions that return a string, so they can
 * be passed straight to the loggers that take a message lambda. The fixed steps are singletons.
 * The connect result is a class because its text carries the chosen city and server.
 */
package com.miderex.sdk

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

/**
 * Log message suppliers of the later connect steps, in the style of StartVpnServiceLog.
 */
internal object EstablishServiceLog : () -> String {
    override fun invoke(): String = "servers fetched, establish vpn service"
}

internal class ConnectResultLog(
    private val result: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>
) : () -> String {
    /**
     * The proxy in the triple is left out, and a missing city or server prints as null.
     */
    override fun invoke(): String =
        "connect to cityId=${result.second?.cityId} serverId=${result.third?.serverId}"
}

internal object VpnSuccessLog : () -> String {
    override fun invoke(): String = "vpn established"
}

internal object VpnConnectedLog : () -> String {
    override fun invoke(): String = "vpn connected"
}

internal object EstablishFailLog : () -> String {
    override fun invoke(): String = "establish vpn service failed"
}
