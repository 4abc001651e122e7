/*
 * Formats, when called, a connection overview line tagged cc with count.
 */
package app.tracking

class ConnectCountEvent(val count: Int) : () -> String {
    override fun invoke(): String  = "log connection overview cc=$count"
}
