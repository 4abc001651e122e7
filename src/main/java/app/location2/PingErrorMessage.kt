/*
 * Supplies the fixed log text for a failed proxy status request.
 */
package app.location2

internal object PingErrorMessage : () -> String {
    override fun invoke() = "ping error"
}
