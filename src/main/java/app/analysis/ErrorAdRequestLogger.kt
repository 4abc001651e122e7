/*
 * Logs a failed ad request with its type and error code, naming the event by the ad type
 * configured for that request type.
 */
package app.analysis

import android.os.Bundle

import app.ads.AdsRepository
import app.firebase.FirebaseRepository

object ErrorAdRequestLogger {
    suspend fun log(type: Int, code: Int) {
        // A configured ad type of 3 logs "ad_error_request"; any other value logs
        // "pangle_ad_error_request".
        FirebaseRepository.instance.analytics?.logEvent(
            if (AdsRepository.instance2.getAdConfig().getAdTypeOf(type) == 3) {
                "ad_error_request"
            } else {
                "pangle_ad_error_request"
            }, Bundle().apply {
                putInt("type", type)
                putInt("errorCount", code)
            })
    }
}
