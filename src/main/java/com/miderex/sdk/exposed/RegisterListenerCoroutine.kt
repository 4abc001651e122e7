/*
 * Stores a connecting listener in the VPN repository, then starts connectionListenerCoroutine on
 * the main dispatcher with the connection repository and that listener.
 */
package com.miderex.sdk.exposed

import app.location2.ConnectionRepository
import app.location2.connectionListenerCoroutine
import com.miderex.sdk.VpnRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * register vpn connecting listener
 *
 * @param connectingListener to notification status
 */
internal suspend inline fun registerConnectingListener(connectingListener: VpnConnectingListener) {
    VpnRepository.getInstance().connectingListener = connectingListener
    // GlobalScope ties the launched coroutine to no caller scope, so cancelling the caller does
    // not stop it and this function returns as soon as it is launched.
    GlobalScope.launch(Dispatchers.Main) {
        connectionListenerCoroutine(ConnectionRepository.getInstance(), connectingListener)
    }
}
