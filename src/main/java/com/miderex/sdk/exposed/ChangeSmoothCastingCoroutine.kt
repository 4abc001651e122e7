/*
 * Checks the connect listener, then applies the smooth-casting enable and soft flags on the
 * repository's own dispatcher. Invoke returns once that job is launched, not when the change
 * finishes.
 */
package com.miderex.sdk.exposed

import app.location2.changeVpnSmoothCasting
import com.miderex.sdk.VpnRepository
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChangeSmoothCastingCoroutine(
    private val enable:Boolean,
    private val soft:Boolean,
    ) {
    suspend operator fun invoke() {
        VpnManager.checkConnectListener()
        val vpnRepository = VpnRepository.ensureInitialized()
        GlobalScope.launch(vpnRepository.dispatcher) {
            changeVpnSmoothCasting(vpnRepository,enable,soft)
        }

    }
}
