/*
 * Formats, when called, a connect start line carrying the api number.
 */
package app.tracking

class ConnectApiEvent(val api: Int):() -> String{
    override fun invoke(): String = "log connect start api=$api"
}
