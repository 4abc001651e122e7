package app.location2

import com.miderex.core.model.Proxy
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel

/**
 * Waits until [channel] has finished connecting and returns the milliseconds elapsed since [startTime].
 */
internal suspend fun connectNioPingCoroutine(channel: SocketChannel, repository: TestPingRepository, startTime: Long, proxy: Proxy): Any? {
    println("Ping-error: socket start waiting for connecting")
    // finishConnect returns false while the connect is pending, so suspend on OP_CONNECT until it
    // completes.
    while (!channel.finishConnect()) {
        repository.selector.await(channel, SelectionKey.OP_CONNECT)
    }
    println("Ping-error: socket ping in " + (System.currentTimeMillis() - startTime))
    return System.currentTimeMillis() - startTime
}
