/*
 * Lazy log message that embeds the given AllServers2 value when invoked.
 */
package app.location2

import com.miderex.sdk.connection.model.AllServers2

internal class AllServersLog(private val allServers: AllServers2) : () -> Any {
    override fun invoke(): Any = "infinite loop? allServers2=$allServers"
}
