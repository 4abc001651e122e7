/*
 * Lazy log message constant reporting a failure to replace another VPN.
 */
package app.location2

internal object ReplaceVpnErrorLog : () -> Any {
    override fun invoke(): Any = "replace other vpn error"
}
