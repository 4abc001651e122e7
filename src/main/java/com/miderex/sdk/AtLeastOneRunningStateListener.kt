/*
 * Turns VPN service callbacks into updates on the shared VpnRepository. When a connection closes,
 * it logs the disconnect and then passes traffic and proxy details to every status listener.
 * Traffic updates go straight to the listeners, and QoS results go to a pending request's channel,
 * matched by city name. Running-state codes become offers on the repository's state channels, and
 * some codes also clear restartFlag. Most of this work is launched on Dispatchers.Main through
 * GlobalScope, so it runs after the callback has returned.
 */
package com.miderex.sdk

import app.vpn.DefaultVpnServiceCallback
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.model.RealTimeTrafficLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AtLeastOneRunningStateListener(private val repository: VpnRepository): DefaultVpnServiceCallback() {


    /**
     * Reports every close reason in the 30..39 range as 3; other reasons are passed through unchanged.
     *
     * @param reason - The reason for the connection close.
     * @return The reason to report to the status listeners.
     */

    private fun getShowStopReason(reason:Int):Int{

        // Uses integer division, so 37/10 is 3 and 37 is reported as 3, while 300/10 is 30 and 300
        // passes through unchanged.
        return  if (reason/10 == 3) 3 else reason
    }

    override fun onConnectionClosed(traffic: Traffic?, proxy: Proxy?, reason:Int, duration: Long) {

        GlobalScope.launch(Dispatchers.Main) {
            repository.logDisconnect(traffic, reason)
            // This is launched only after logDisconnect returns, so listeners are notified after
            // the disconnect has been logged.
            GlobalScope.launch(Dispatchers.Main) {
                repository.statusListeners.forEach {
                    // A null traffic or proxy sends nulls for all of its fields, while the reason
                    // goes through getShowStopReason.
                    it.onConnectionClosed(
                        traffic?.upload,
                        traffic?.download,
                        traffic?.uploadTotal,
                        traffic?.downloadTotal,
                        proxy?.address(),
                        proxy?.port,
                        proxy?.region,
                        proxy?.protocol,
                        proxy?.premium,
                        getShowStopReason(reason),
                        duration
                    )
                }
            }
        }
        // This is cleared on the calling thread without waiting for either launched coroutine.
        repository.restartFlag.set(false)
    }

    override fun host(bestHost: String) {
    }

    override fun onRealtimeTrafficUpdate(
        traffic: Traffic,
        log: RealTimeTrafficLog,
        uploadUsage: Long,
        downloadUsage: Int
    ) {
    }


    override fun onQosResult(cityName: String?, qosResult:List<ProxyQos>?) {
        super.onQosResult(cityName, qosResult)
        // A null city name or an empty QoS list is ignored.
        if (cityName != null && !qosResult.isNullOrEmpty()){
            log { "on qos result ${if (repository.pendingQosRequests.find { it.first==cityName  }!=null) "get" else "not found"}" }
            // The first pending request whose city matches gets the result, and the method returns
            // if there is none; the entry stays in pendingQosRequests.
            val resultChannel = repository.pendingQosRequests.find { it.first==cityName  }?.second ?: return
            // offer does not suspend, so if the channel cannot take the value now, the result is
            // not delivered.
            resultChannel.offer(qosResult)
        }
    }

    override fun onRunningStateChange(state: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            log { "onRunningStateChange state=$state" }
            // Codes other than 0, 2, 4, 5 and 6 change nothing.
            when(state){
                0->{
                    repository.restartFlag.set(false)
                    repository.failState.offer(true)
                }
                2->{
                    repository.connectingState.offer(true)
                    // One leftover value is taken out first, so the new true is not held behind a
                    // stale one.
                    repository.vpnDisconnectedChannel.poll()
                    repository.vpnDisconnectedChannel.offer(true)
                }
                4->{
                    repository.restartFlag.set(false)
                    repository.connectingState.offer(false)
                }
                5->{
                    repository.connectedState.offer(true)
                }
                6->{
                    repository.restartFlag.set(false)
                    repository.connectedState.offer(false)
                }
            }
        }
    }

    /**
     * Unlike close events, updates carry only the current upload and download, not the totals.
     */
    override fun onTrafficUpdate(
        traffic: Traffic?,
        proxy: Proxy?,
        duration: Long
    ) {
        GlobalScope.launch(Dispatchers.Main) {
            repository.statusListeners.forEach {
                it.onVpnStatusUpdate(
                    traffic?.upload,
                    traffic?.download,
                    proxy?.address(),
                    proxy?.port,
                    proxy?.region,
                    proxy?.protocol,
                    proxy?.premium,
                    duration
                )
            }
        }
    }


}
