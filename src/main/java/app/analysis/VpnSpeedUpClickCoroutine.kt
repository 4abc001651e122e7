/*
 * Logs a home_boost analytics event with the caller's integer source; nothing is logged when
 * analytics is null.
 */
package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository

fun firebaseLogVpnSpeedUpClick(source: Int) {
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        val bundle = Bundle()
        bundle.putInt("source", source)
        firebaseAnalytics.logEvent("home_boost", bundle)
    }
}
