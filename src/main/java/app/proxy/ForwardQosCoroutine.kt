/*
 * Suspends until the channel becomes readable, waiting through the guard's socket waiter.
 */
package app.proxy

import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey

internal suspend fun awaitQosChannel(owner: QosGuard, channel: SelectableChannel) {
    owner.socketWaiter.waitFor(channel, SelectionKey.OP_READ)
}
