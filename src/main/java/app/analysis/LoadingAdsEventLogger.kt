/*
 * Calls prepare on the ads repository, then logs a "loading_ads_event" with region, duration and
 * two integer flags.
 */
package app.analysis

import android.os.Bundle

import app.ads.AdsRepository
import app.firebase.FirebaseRepository

object LoadingAdsEventLogger {
    suspend fun log(region: String, time: Long, isHomeAds: Int, isUseSystemDns: Int) {
        val adsRepository = AdsRepository.instance2
        adsRepository.prepare()
        FirebaseRepository.instance.analytics?.logEvent("loading_ads_event", Bundle().apply {
            // The home-ads flag is stored under "type" and the system-DNS flag under "code", so
            // readers must use those keys.
            putInt("type", isHomeAds)
            putInt("code", isUseSystemDns)
            putLong("duration", time)
            putString("region", region)
        })
    }
}
