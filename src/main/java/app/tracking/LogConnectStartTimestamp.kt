/*
 * Formats, when called, a connect start line carrying the timestamp start_ts.
 */
package app.tracking

class LogConnectStartTimestamp(val start_ts: Long) : () -> String {
    override fun invoke(): String= "log connect start timestamp=$start_ts"
}
