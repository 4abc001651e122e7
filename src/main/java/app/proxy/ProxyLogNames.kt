/*
 * PingFailedLog is a function object, usable wherever a () -> Any? log lambda is expected.
 */
package app.proxy

// The log lambdas under the names TrafficMonitor and LocalPingServer give them.
typealias LoopMonitorLog = AbsolutePathLog

/** Fixed log text for a failed TCP ping. */
object PingFailedLog : () -> Any? {
    override fun invoke(): Any? = "ping failed"
}
