/*
 * Records a rewarded-notification connect click as an analytics event when invoked; nothing is
 * sent if no analytics instance is available.
 */
package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository

class LogRewardedNotificationClickConnectContinuation(
    private val contentType: Int?,
) : suspend (Any?) -> Unit {

    override suspend fun invoke(receiver: Any?) {
        FirebaseRepository.Companion.getInstance().getAnalytics()?.let {
            it.logEvent("ads_rewarded_notification_click_connect", Bundle().apply {
                // Null is logged as -1.
                putInt("contentType", contentType ?: -1)
            })
        }
    }

}
