/*
 * Records a rewarded-notification click event with its content type and source when invoked, and
 * skips logging if analytics is unavailable.
 */
package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository

class LogRewardedNotificationClickContinuation(
    private val contentType: Int?,
    private val source: Int,
) : suspend (Any?) -> Unit {

    override suspend fun invoke(receiver: Any?) {
        FirebaseRepository.Companion.getInstance().getAnalytics()?.let {
            it.logEvent("ads_rewarded_notification_click", Bundle().apply {
                // A null content type is sent as -1.
                putInt("contentType", contentType ?: -1)
                putInt("source", source)
            })
        }
    }

}
