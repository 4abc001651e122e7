/*
 * Logs an ads_rewarded_earned analytics event with the scene, sending -1 when scene is null;
 * nothing is sent when analytics is null.
 */
package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository

fun firebaseLogAdsRewardedEarned(scene: Int?) {
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        val bundle = Bundle()
        bundle.putInt("scene", scene ?: -1)
        firebaseAnalytics.logEvent("ads_rewarded_earned", bundle)
    }
}
