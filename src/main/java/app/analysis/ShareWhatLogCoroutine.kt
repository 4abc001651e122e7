package app.analysis

import android.os.Bundle
import com.miderex.mangovpn.home.model.AppInfo
import app.firebase.FirebaseRepository

/**
 * Logs share_with_what; it is skipped silently when analytics is null.
 */
fun firebaseLogShareWhatEvent(appInfo: AppInfo) {
    val firebaseAnalytics = FirebaseRepository.instance.analytics
    if (firebaseAnalytics != null) {
        val bundle = Bundle()
        // Known share target ids get a fixed action name, others fall back to the app name
        val name = when(appInfo.id) {
            714499313 -> "facebook"
            -1547699361 -> "whatsapp"
            -2020 -> "email"
            -2021 -> "copy link"
            -2022 -> "more"
            else -> appInfo.name
        }
        bundle.putString("action", name)
        firebaseAnalytics.logEvent("share_with_what", bundle)
    }
}
