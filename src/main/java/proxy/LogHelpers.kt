/*
 * Logs under the qos tag, handing the message to NoLog.d as a lambda.
 */
package proxy

import app.common.NoLog

internal inline fun logd(msg: () -> String) = NoLog.d("qos", msg)
