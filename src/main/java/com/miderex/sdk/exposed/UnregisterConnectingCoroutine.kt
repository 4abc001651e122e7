/*
 * Clears the repository's single connecting-listener slot. Then, if a ConnectionRepository
 * instance exists, it runs the unregister job in the background on the IO dispatcher.
 */
package com.miderex.sdk.exposed

import app.location2.ConnectionRepository
import app.location2.UnregisterConnectionListenerJob
import com.miderex.sdk.VpnRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UnregisterConnectingCoroutine(
    private val listener: VpnConnectingListener,
) {
    suspend operator fun invoke() {
        val vpnRepository = VpnRepository.ensureInitialized()
        vpnRepository.connectingListener=null
        val connectionRepository = ConnectionRepository.instance
        connectionRepository?.let {
            // Fire-and-forget: invoke returns before the unregister job runs, and nothing is
            // launched when the instance is null.
            GlobalScope.launch (Dispatchers.IO){
                UnregisterConnectionListenerJob(it).run()
            }
        }

    }
}
