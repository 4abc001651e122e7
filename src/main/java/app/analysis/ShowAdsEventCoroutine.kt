/*
 * Refreshes AdsRepository, then logs a show_ads_event analytics event with the scene, ads type,
 * region count and region.
 */
package app.analysis

import android.os.Bundle
import app.ads.AdsRepository
import app.firebase.FirebaseRepository
import app.network.LocationStore

fun firebaseLogShowAdsEvent(scene: Int, adsType: Int, region: String?, regionCount: Int) {
    // The refresh runs before the analytics null check, so it happens even when no event is
    // logged.
    AdsRepository.refresh()
    object {}
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        val bundle = Bundle()
        bundle.putInt("scene", scene)
        bundle.putInt("ads_type", adsType)
        bundle.putInt("region_count", regionCount)
        // A null region falls back to LocationStore.countryCode.
        bundle.putString("region", region ?: LocationStore.countryCode)
        firebaseAnalytics.logEvent("show_ads_event", bundle)
    }
}
