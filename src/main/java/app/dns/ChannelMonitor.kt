/*
 * Multiplexes readiness waits for many non-blocking channels onto one selector thread. A request
 * from register or await is queued and the selector is woken. The thread then registers the
 * request with one key per channel; the key's attachment lists every waiter, and its interest ops
 * are the OR of their ops. When a key fires, matching waiters are called, and one-shot waiters are
 * removed first. stop ends the loop and closes the selector.
 */
package app.dns

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.nio.channels.ClosedChannelException
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

typealias SocketWaiter = ChannelMonitor
typealias ChannelWaiter = ChannelMonitor

/**
 * One selector thread for the non-blocking channels of a client: [register] keeps a listener for
 * as long as the channel is open, [await] resumes the caller once the channel is ready for [ops].
 */
class ChannelMonitor(context: CoroutineContext) : Thread("ChannelMonitor") {
    private class Waiter(val ops: Int, val once: Boolean, val listener: (SelectionKey?) -> Unit)

    private val selector = Selector.open()
    // Channels may only be registered from the selector thread while it selects, so new waiters
    // queue here and the selector is woken up to take them.
    private val pending = ConcurrentLinkedQueue<Pair<SelectableChannel, Waiter>>()
    @Volatile
    private var running = true

    init {
        isDaemon = true
        start()
    }

    /**
     * The null key that a closed channel produces is dropped here, so a persistent listener hears
     * nothing for that channel.
     */
    fun register(channel: SelectableChannel, ops: Int, listener: (SelectionKey) -> Unit) =
        add(channel, Waiter(ops, false) { key -> key?.let(listener) })

    /**
     * Cancelling the coroutine does not withdraw the waiter. The isActive check only keeps a late
     * event from resuming it.
     */
    suspend fun await(channel: SelectableChannel, ops: Int) = suspendCancellableCoroutine<Unit> { cont ->
        add(channel, Waiter(ops, true) { if (cont.isActive) cont.resume(Unit) })
    }

    suspend fun waitFor(channel: SelectableChannel, ops: Int) = await(channel, ops)
    suspend fun awaitEvent(channel: SelectableChannel, ops: Int) = await(channel, ops)

    private fun add(channel: SelectableChannel, waiter: Waiter) {
        pending.add(channel to waiter)
        selector.wakeup()
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        while (running) {
            while (true) {
                val (channel, waiter) = pending.poll() ?: break
                try {
                    val key = channel.keyFor(selector)
                    val waiters = (key?.attachment() as? MutableList<Waiter>) ?: mutableListOf()
                    waiters.add(waiter)
                    channel.register(selector, waiters.fold(0) { ops, w -> ops or w.ops }, waiters)
                } catch (e: ClosedChannelException) {
                    // a closed channel wakes its waiter, whose next call on the channel fails
                    waiter.listener(null)
                } catch (e: Exception) {
                }
            }
            try {
                // A wakeup with no ready keys returns 0, which sends the loop back to take the
                // newly queued waiters.
                if (selector.select() <= 0) continue
            } catch (e: Exception) {
                break
            }
            val keys = selector.selectedKeys().iterator()
            while (keys.hasNext()) {
                val key = keys.next()
                keys.remove()
                val waiters = key.attachment() as MutableList<Waiter>
                // For a cancelled key, ready is -1 with all bits set, so every waiter fires and
                // learns of the failure from its next call on the channel.
                val ready = if (key.isValid) key.readyOps() else -1
                val fired = waiters.filter { it.ops and ready != 0 }
                waiters.removeAll(fired.filter { it.once })
                // After the last one-shot waiter is removed, the OR is 0, which leaves the key
                // registered but idle until a new waiter arrives.
                if (key.isValid) key.interestOps(waiters.fold(0) { ops, w -> ops or w.ops })
                fired.forEach { it.listener(key) }
            }
        }
        try {
            selector.close()
        } catch (e: Exception) {
        }
    }

    fun stop(dispatcher: CoroutineContext): Job = GlobalScope.launch(dispatcher) {
        running = false
        selector.wakeup()
        join()
    }
}
