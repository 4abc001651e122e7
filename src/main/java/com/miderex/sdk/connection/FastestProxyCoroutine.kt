/*
 * Picks the best proxy candidate from measured UDP quality results. run waits for one QoS list
 * from VpnRepository and copies each matching entry's status, loss rates and ping onto the
 * candidate's city object. It then scores every city into tempRating, orders the candidates and
 * returns the first available one, preferring the given city. Candidates and their city and server
 * objects are changed in place, so callers see the new rates, ratings and unavailable flags.
 * Unavailable candidates are then reported to the listener; returns null when none is available.
 */
package com.miderex.sdk.connection

import analysis.BuryingPoint
import analysis.ProxyQosListTrack
import analysis.SingleConnectEndTrack
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.VpnConnectingListener
import kotlinx.coroutines.launch

class FastestProxyCoroutine(
    private val proxies: List<Proxy>,
    private val candidates: ArrayList<Triple<Proxy, CityWithOneServerVo, ServersList.Server>?>,
    private val preferredCityId: Int?,
    private val config: ConnectionConfig,
    private val listener: VpnConnectingListener?,
) {
    suspend fun run(): Triple<Proxy, CityWithOneServerVo, ServersList.Server>? {
        val listCh = VpnRepository.getInstance().getUdpQos(proxies)

        // receive suspends until the QoS list arrives, and only this first list is used.
        val list = listCh.receive()
        val listSort = list.sortedWith(ProxyQosComparator<ProxyQos>())
        // Both tracking launches run on their own scope, and run does not wait for them.
        BuryingPoint.instance.launch { ProxyQosListTrack().proxyQosList() }
        BuryingPoint.instance.launch { SingleConnectEndTrack().singleConnectEnd() }

        for (candidate in candidates) {
            val proxyCity = candidate?.second
            if (proxyCity != null) {
                // When several QoS entries share a host and port, the first in comparator order
                // wins.
                val item = findQos(listSort, candidate)

                // Without a matching entry the city gets status 2 and rates of 1, while its
                // earlier testPing is kept.
                proxyCity.status = item?.status ?: 2
                proxyCity.dropRate = item?.dropRate ?: 1f
                proxyCity.errorRate = item?.errorRate ?: 1f
                proxyCity.tcpFailRate = item?.tcpFailRate ?: 1f
                val ping = item?.ping?.toInt() ?: proxyCity.testPing

                proxyCity.testPing = ping
            }

            // A status of 0 flags this candidate's server as unavailable.
            if (proxyCity != null && proxyCity.status == 0) {
                candidate?.third?.unavailable = true
            }
        }

        val maxPing = 2000

        // The map keeps every candidate unchanged and only sets tempRating; a null city gets no
        // rating.
        val candidatesFilter = candidates.map { candidate ->
            val proxyCity = candidate?.second
            val dropRate = proxyCity?.dropRate ?: 1F
            val errorRate = proxyCity?.errorRate ?: 1F
            val tcpFailRate = proxyCity?.tcpFailRate ?: 1F
            val ping =
                proxyCity?.testPing?.let { ConnectionUtil.notBiggerThanMax(it, maxPing) } ?: maxPing

            // Example: ping 200, dropRate 0.1, errorRate 0, tcpFailRate 0.2 gives qosScore 5 and
            // rating 0.9 × 5/12 × 132 + 0.8 × 66 = 102.3, truncated to 102.
            val qosScore = ConnectionUtil.notBiggerThanMax(1000f / ping, 12f)

            // Rating: up to 132 from qos and loss rates, up to 66 from the tcp success rate
            proxyCity?.tempRating = ((1 - dropRate - errorRate) * (qosScore / 12f) * 132 +
                    (1 - tcpFailRate / 1f) * 66).toInt()

            candidate
        }

        val candidatesOrder = candidatesFilter.sortedWith(ConnectionUtil.proxyQosComparator)

        var fastestProxy: Triple<Proxy, CityWithOneServerVo, ServersList.Server>? = null
        if (preferredCityId == null) {
            // No city preferred: take the best available server
            fastestProxy = candidatesOrder.firstOrNull { isAvailable(it, config) }
        } else {
            // Prefer an available server in the given city, else the best available one
            val availableCandidates = candidatesOrder.filter { isAvailable(it, config) }
            // Candidates keep their sorted order, so the best available server in the preferred
            // city is chosen.
            var bSameCity = availableCandidates.firstOrNull { candidate ->
                candidate?.second?.cityId == preferredCityId
            }
            if (bSameCity == null) {
                bSameCity = availableCandidates.firstOrNull()
            }
            fastestProxy = bSameCity
        }

        // Reporting happens after the choice and does not change the result.
        candidatesOrder.filter { !isAvailable(it, config) }
            .filterNotNull()
            .forEach { candidate ->
                ConnectionUtil.logServerError(listener, candidate)
            }

        return fastestProxy
    }

    private fun findQos(
        listSort: List<ProxyQos>,
        candidate: Triple<Proxy, CityWithOneServerVo, ServersList.Server>?,
    ) = listSort.firstOrNull { item ->
        val proxy = candidate?.first
        proxy?.host == item.host && proxy?.port == item.port
    }

    /**
     * Availability is judged from the rates written in run, so it must be called after they are
     * set.
     */
    private fun isAvailable(
        candidate: Triple<Proxy, CityWithOneServerVo, ServersList.Server>?,
        config: ConnectionConfig
    ): Boolean {
        return ConnectionUtil.isServerAvailable(
            config,
            candidate?.second?.errorRate,
            candidate?.second?.dropRate,
            candidate?.second?.tcpFailRate
        )
    }
}
