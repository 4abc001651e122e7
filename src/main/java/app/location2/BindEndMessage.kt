/*
 * Supplies the fixed log text that marks the end of VPN service binding.
 */
package app.location2

internal object BindEndMessage : () -> String {
    override fun invoke() = "end bind vpn service"
}
