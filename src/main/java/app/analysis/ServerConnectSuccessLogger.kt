/*
 * Logs "conn_succ" with a premium flag, mcc and cached city name, then adds events based on
 * premium status, HomeFragment counters, boost state and server abbreviation. All inputs are read
 * from shared state in MemoryDataProvider, LocationStore and HomeFragment at call time.
 */
package app.analysis

import android.os.Bundle

import app.data.MemoryDataProvider
import app.firebase.FirebaseRepository
import app.home2.HomeFragment
import app.network.LocationStore

object ServerConnectSuccessLogger {
    suspend fun log() {
        val server = MemoryDataProvider.getSelectedServer()
        // Only group id 2 counts as premium; a null server gives 0.
        val isPremium = if (server?.groupId == 2) 1 else 0
        val cityName = MemoryDataProvider.getCachedCityServers()?.cityName ?: ""
        FirebaseRepository.instance.analytics?.logEvent("conn_succ", Bundle().apply {
            putInt("source", isPremium)
            putString("mcc", LocationStore.mcc ?: "")
            putString("cityName", cityName)
        })
        if (isPremium == 1) {
            FirebaseRepository.instance.analytics?.logEvent("premium_server_connected", Bundle().apply {
                putString("cityName", cityName)
                putInt(
                    "source", when {
                        HomeFragment.retryCount == 4 -> 1
                        HomeFragment.pingCount == 1 -> 4
                        HomeFragment.retryCount == 2 -> 3
                        else -> 2
                    }
                )
                putString("mcc", LocationStore.mcc ?: "")
            })
            if (HomeFragment.boostState == 1) {
                FirebaseRepository.instance.analytics?.logEvent("server_advacned_succ", null)
            }
        }
        // This check runs for any server, premium or not.
        if (HomeFragment.boostState == 0) {
            FirebaseRepository.instance.analytics?.logEvent("conn_succ_home", null)
        }
        // The selected server is read again here; only abbreviation "jp" adds an event.
        val currentServer = MemoryDataProvider.getSelectedServer()
        if (currentServer?.abbreviation == "jp") {
            FirebaseRepository.instance.analytics?.logEvent("conn_succ_jp", null)
        }
    }
}
