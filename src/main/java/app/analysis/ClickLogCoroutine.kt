/*
 * Sends a click analytics event with the caller's string as its source parameter, only when
 * analytics is available.
 */
package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository

fun firebaseLogClick(source: String) {
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        val bundle = Bundle()
        bundle.putString("source", source)
        firebaseAnalytics.logEvent("click", bundle)
    }
}
