/*
 * Receiving side of a channel: suspending receives, non-suspending polls, cancellation and
 * iteration.
 */
package yc

import bd.recoverStackTrace
import java.util.concurrent.CancellationException

interface ResultReceiver<E> {
    suspend fun receive(): E
    suspend fun receiveCatching(): ChannelResult<E>
    fun poll(): E?
    fun pollResult(): ChannelResult<E>
    fun cancel(cause: CancellationException?)
    fun iterator(): ChannelIterator<E>

    /**
     * Built on pollResult: it returns a value when one is ready, rethrows a failure cause with its
     * stack recovered, and otherwise returns null.
     */
    fun valueOrThrow(): E? {
        val result = pollResult()
        if (result.isSuccess) return result.getOrNull() as E
        result.exceptionOrNull()?.let { throw it.recoverStackTrace() }
        return null;
    }
}
