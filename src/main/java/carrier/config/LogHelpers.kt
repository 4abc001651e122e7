/*
 * logd hands its message lambda to NoLog.d with the tag "config".
 */
package carrier.config

import app.common.NoLog

internal inline fun logd(msg: () -> String) = NoLog.d("config", msg)
