/*
 * Switches the active VPN server through the repository and then records two analytics events: a
 * connect-API call tagged 1, and the remapped connection strategy, which is launched on the
 * BuryingPoint scope without waiting.
 */
package com.miderex.sdk.exposed

import analysis.BuryingPoint
import analysis.connectApi
import analysis.connectStrategy
import android.content.Context
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.connection.ConnectionConfig
import kotlinx.coroutines.launch

class ChangeServerCoroutine(
    private val context:Context,
    private val connectionConfig: ConnectionConfig,
){
    suspend operator fun invoke() {
        val vpnRepository = VpnRepository.ensureInitialized()
        vpnRepository.changePhysicsVpnServerFromAnyWhere(context)
        BuryingPoint.connectApi(1)
        // Strategy 1 maps to 0, 3 maps to 2, and any other value, including 2, maps to 1.
        BuryingPoint.instance.launch { BuryingPoint.connectStrategy(when(connectionConfig.connectStrategy){
            1->0
            3->2
            else->1
        }) }
    }
}
