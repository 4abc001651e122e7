/*
 * Extension aliases mapping probe outcomes onto the Qos packet counters.
 */
package stats

import app.dns.Qos

// The probe jobs' names for the Qos counters
fun Qos.markAttempt() = packetSent()
fun Qos.markSuccess() = packetOk()
fun Qos.markFailure() = packetFail()
