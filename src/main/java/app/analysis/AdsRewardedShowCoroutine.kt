/*
 * Reports a rewarded video being shown as an ads_rewarded_show analytics event, sending a null
 * scene as -1; skipped when analytics is null.
 */
package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository

/**
 * rewarded video show event
 */
fun firebaseLogAdsRewardedShow(scene: Int?) {
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        val bundle = Bundle()
        bundle.putInt("scene", scene ?: -1)
        firebaseAnalytics.logEvent("ads_rewarded_show", bundle)
    }
}
