/*
 * Reads the logger's name at call time, so later renames show up.
 */
package app.tracking

class LogOverviewU(val builder: ConnectionOverviewLogger) : () -> String {
    override fun invoke(): String ="log connection overview u=${builder.name}"
}
