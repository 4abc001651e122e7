package com.miderex.sdk.exposed

import analysis.BuryingPoint
import analysis.UserStopTrack
import android.content.Context
import com.miderex.sdk.VpnRepository
import kotlinx.coroutines.launch

class DisconnectCoroutine(
    private val context: Context,
){
    suspend operator fun invoke() {
        // The stop event is queued before the repository is initialized, so it is recorded even if
        // later steps throw.
        BuryingPoint.instance.launch { UserStopTrack().userStop() }
        val vpnRepository = VpnRepository.ensureInitialized()
        // Bypass hosts are cleared before the toggle.
        vpnRepository.removeAllBypassHost()
        // From state 0 or 4 a toggle would start a connection, so there is nothing to disconnect.
        if (vpnRepository.getVpnStatusCode().let { it != 0 && it != 4 }) vpnRepository.toggleVpn(context)
    }
}
