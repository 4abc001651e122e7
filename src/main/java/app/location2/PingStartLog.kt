/*
 * Lazy log message announcing a ping start, embedding proxy.describe().
 */
package app.location2

import com.miderex.core.model.Proxy

internal class PingStartLog(private val proxy: Proxy) : () -> Any {
    override fun invoke(): Any = "nio test ${proxy.describe()} ping start"
}
