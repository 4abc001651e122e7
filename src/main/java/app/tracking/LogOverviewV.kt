/*
 * Formats, when called, a connection overview line tagged v with v.
 */
package app.tracking

class LogOverviewV(val v: Int):() -> String
{
    override fun invoke(): String = "log connection overview v=$v"
}
