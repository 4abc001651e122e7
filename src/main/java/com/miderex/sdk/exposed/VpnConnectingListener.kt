/*
 * Callbacks for a connecting VPN: failure-notification hooks, a channel to return the permission
 * result, nation choice, and two server error reports, one by error list and one by timings.
 */
package com.miderex.sdk.exposed

import com.miderex.sdk.exposed.model.Server
import kotlinx.coroutines.channels.Channel

interface VpnConnectingListener {

    fun showConnectingFailNotification()
    fun cancelConnectingFailNotification()
    fun onFetchVpnPermission(resultChannel: Channel<Boolean>)
    fun onChooseServerNation(pingNation: String?, allNations: List<String>): List<String>
    fun onServerError(server: Server, code: Int, errors: List<Exception>)
    fun onServerError(server: Server, remoteServerPingTime: Float?, remoteServerSpeedTime: Float?, remoteServerConnectTime: Float?)
}
