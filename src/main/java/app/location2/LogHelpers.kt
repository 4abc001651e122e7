/*
 * Sends this package's debug messages to NoLog under one fixed tag.
 */
package app.location2

import app.common.NoLog

object Logs {
    inline fun log(msg: () -> String) = NoLog.d("servers", msg)
}
