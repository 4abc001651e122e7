/*
 * Logs a "premium_failed" event tagged with the cached city name and the stored mcc.
 */
package app.analysis

import android.os.Bundle

import app.data.MemoryDataProvider
import app.firebase.FirebaseRepository
import app.network.LocationStore

object PremiumConnectFailLogger {
    suspend fun log() {
        FirebaseRepository.instance.analytics?.logEvent("premium_failed", Bundle().apply {
            // A missing city or mcc is sent as an empty string rather than left out.
            putString("cityName", MemoryDataProvider.getCachedCityServers()?.cityName ?: "")
            putString("mcc", LocationStore.mcc ?: "")
        })
    }
}
