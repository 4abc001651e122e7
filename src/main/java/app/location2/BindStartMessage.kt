/*
 * Supplies the fixed log text that marks the start of VPN service binding.
 */
package app.location2

internal object BindStartMessage : () -> String {
    override fun invoke() = "stat bind vpn service"
}
