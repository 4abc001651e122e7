/*
 * Inline logging shorthands for the net package, all routed to NoLog. The extension forms tag each
 * message with the receiver's class name, or "null" when there is no receiver.
 */
package app.net3

import app.common.NoLog

internal inline fun logMe(msg: () -> String) = NoLog.d("net", msg)
internal inline fun logOnlyDebug(msg: () -> String) = NoLog.d("net", msg)
internal inline fun Any?.log(msg: () -> String) = NoLog.d(this?.javaClass?.simpleName ?: "null", msg)
internal inline fun Any?.error(msg: () -> String) = NoLog.e(this?.javaClass?.simpleName ?: "null", msg)
