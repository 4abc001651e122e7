/*
 * logi hands its message lambda to NoLog.i with the tag "network".
 */
package app.network3

import app.common.NoLog

internal inline fun logi(msg: () -> String) = NoLog.i("network", msg)
