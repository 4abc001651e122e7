/*
 * Sends one click event with a single key-value parameter through firebaseLogClickEventWithParam,
 * and get returns the object.
 */
package analytics

import app.analysis.firebaseLogClickEventWithParam

// A Firebase event with one named value, under the name AppApplication uses
object NewEventSender {
    fun get() = this
    fun send(event: String, key: String, value: String) = firebaseLogClickEventWithParam(event, key, value)
}
