/*
 * Starts a VPN connection by toggling the repository unless a restart or stop is already pending.
 * It then logs a connect-API event tagged 0 and the mapped connection strategy.
 */
package com.miderex.sdk.exposed

import analysis.BuryingPoint
import analysis.connectApi
import analysis.connectStrategy
import android.content.Context
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.connection.ConnectionConfig

class ConnectCoroutine(
    private val context: Context,
    private val connectionConfig: ConnectionConfig,
) {
    suspend operator fun invoke() {
        VpnManager.checkConnectListener()
        val vpnRepository = VpnRepository.ensureInitialized()
        // If either flag is set, it returns before toggling, so no analytics events are sent.
        if (vpnRepository.restartFlag.get() || vpnRepository.stopRequested.get()) {
            return
        }
        vpnRepository.toggleVpn(context)
        BuryingPoint.connectApi(0)
        // Called inline here rather than launched. Strategy 1 becomes 0, 3 becomes 2, and anything
        // else becomes 1.
        BuryingPoint.connectStrategy(
            when (connectionConfig.connectStrategy) {
                1 -> 0
                3 -> 2
                else -> 1
            }
        )
    }
}
