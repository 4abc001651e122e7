/*
 * Formats, when called, a connection overview line tagged a with value.
 */
package app.tracking

class LogOverviewA2(val value: Int) : () -> String {
    override fun invoke(): String  ="log connection overview a=$value"
}
