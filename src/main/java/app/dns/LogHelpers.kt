/*
 * Routes action logs to NoLog by level, under a tag the caller gives.
 */
package app.dns

typealias NoLog = app.common.NoLog

object Log {
    inline fun actionErr(tag: String, msg: () -> String) = NoLog.e(tag, msg)
    inline fun actionInfo(tag: String, msg: () -> String) = NoLog.i(tag, msg)
}
