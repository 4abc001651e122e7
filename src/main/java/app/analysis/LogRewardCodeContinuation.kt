/*
 * Sends one analytics event, named at construction, each time the object is invoked as a suspend
 * function.
 */
package app.analysis

import android.os.Bundle
import app.firebase.FirebaseRepository

class LogRewardCodeContinuation(
    private val eventName: String,
    private val type: Int?,
) : suspend (Any?) -> Unit {

    override suspend fun invoke(receiver: Any?) {
        FirebaseRepository.Companion.getInstance().getAnalytics()?.let {
            it.logEvent(eventName, Bundle().apply {
                // A null type is logged as 0.
                putInt("type", type ?: 0)
            })
        }
    }

}
