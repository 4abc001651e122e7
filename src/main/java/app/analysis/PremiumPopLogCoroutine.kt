/*
 * Logs a premium analytics event with the caller's integer source, plus the city name and mcc read
 * from shared cached state.
 */
package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository
import app.network.LocationStore
import app.data.MemoryDataProvider

fun firebaseLogShowPremiumPop(source: Int) {
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        val bundle = Bundle()
        bundle.putInt("source", source)
        // A null cachedCityServers is sent as an empty string, as is a null mcc on the next line.
        bundle.putString("cityName", MemoryDataProvider.cachedCityServers?.cityName ?: "")
        bundle.putString("mcc", LocationStore.mcc ?: "")
        firebaseAnalytics.logEvent("premium", bundle)
    }
}
