/*
 * Supplies the fixed log text for a failure while replacing another VPN.
 */
package app.location2

private object ReplaceVpnErrorMessage : () -> String {
    override fun invoke() = "replace other vpn error"
}
