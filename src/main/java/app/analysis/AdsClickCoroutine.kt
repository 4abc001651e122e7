/*
 * Logs an ads_click Firebase Analytics event with integer scene and type parameters, and silently
 * drops it when analytics is null.
 */
package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository

fun firebaseLogAdsClick(scene: Int, type: Int) {
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        val bundle = Bundle()
        bundle.putInt("scene", scene)
        bundle.putInt("type", type)
        firebaseAnalytics.logEvent("ads_click", bundle)
    }
}
