/*
 * Supplies the fixed log message used when changing the client flags fails.
 */
package app.location2

object ChangeSmoothCastingErrorLog : () -> String {
    override fun invoke(): String = "change smooth casting"
}
