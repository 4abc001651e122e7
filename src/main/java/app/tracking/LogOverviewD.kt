/*
 * Formats, when called, a connection overview line tagged d with d.
 */
package app.tracking

class LogOverviewD(val d: Long) : () -> String {
    override fun invoke(): String ="log connection overview d=$d"
}
