/*
 * Logs an ads_rewarded_push event with a content type, sent as -1 when null, and a source derived
 * from HomeFragment.pingCount and sourceType.
 */
package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository
import app.home2.HomeFragment

fun firebaseLogRewardedNotificationShow(type: Int?) {
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        val bundle = Bundle()
        bundle.putInt("contentType", type ?: -1)
        // pingCount is checked first, so pingCount 1 gives 4 even when sourceType is 2; sourceType
        // 2 alone gives 3; anything else gives 2.
        bundle.putInt("source", when {
            HomeFragment.pingCount == 1 -> 4
            HomeFragment.sourceType == 2 -> 3
            else -> 2
        })
        firebaseAnalytics.logEvent("ads_rewarded_push", bundle)
    }
}
