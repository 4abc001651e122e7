/*
 * Supplies the fixed log text for a failed load measurement.
 */
package app.location2

internal object ConnectErrorMessage : () -> String {
    override fun invoke() = "connect error"
}
