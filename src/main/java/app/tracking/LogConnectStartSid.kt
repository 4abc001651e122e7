/*
 * Reads the reporter's sid at call time, so it reflects later sessionId changes.
 */
package app.tracking

class LogConnectStartSid(val builder: ConnectReporter) : () -> String {
    override fun invoke(): String = "log connect start sid=${builder.sid}"
}
