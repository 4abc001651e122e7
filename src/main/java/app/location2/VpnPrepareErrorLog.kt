/*
 * Lazy log message constant reporting a failure while preparing the VPN service.
 */
package app.location2

internal object VpnPrepareErrorLog : () -> Any {
    override fun invoke(): Any = "error preparing vpn service!"
}
