/*
 * Suspends until the channel becomes readable, waiting through the owning proxy server's monitor.
 */
package app.proxy

import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey

internal suspend fun awaitDnsChannel(owner: LocalProxyQosServer, channel: SelectableChannel) {
    owner.monitor.waitFor(channel, SelectionKey.OP_READ)
}
