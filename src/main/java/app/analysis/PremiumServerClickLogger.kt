/*
 * Logs a "server_list_preimium" event with the city name, sending null as an empty string.
 */
package app.analysis

import android.os.Bundle

import app.firebase.FirebaseRepository

object PremiumServerClickLogger {
    suspend fun log(cityName: String?) {
        FirebaseRepository.instance.analytics?.logEvent("server_list_preimium", Bundle().apply {
            putString("cityName", cityName ?: "")
        })
    }
}
