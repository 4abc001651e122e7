/*
 * Formats, when called, a connect start line carrying the strategy number.
 */
package app.tracking

class ConnectStrategyEvent(val strategy: Int) : () -> String{
    override fun invoke(): String = "log connect start strategy=$strategy"
}
