/*
 * Tracks request health for one host and port with atomic counters for sent, ok and failed
 * packets, reported as error and drop rates. When maxLruSize is above 1 and a call passes an id,
 * each event also updates a bounded queue after a 3 s delay. Each send appends an entry keyed by
 * that id, and a later ok or fail call marks the matching entry. The windowed rates read that
 * queue under the shared lock. A mark finds its entry only if the send was queued first and not
 * yet evicted; otherwise it changes nothing.
 */
package app.dns

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

class Qos constructor(
    private val host: String,
    private val port: Int,
    private val maxLruSize: Int = 1
) {
    val failCount = AtomicInteger(0)
    val okCount = AtomicInteger(0)
    val sentCount = AtomicInteger(0)

    /**
     * Capacity is maxLruSize; with the default of 1 the windowed methods throw and the queue stays
     * empty.
     */
    private val lruQueue = LinkedBlockingDeque<Packet>(maxLruSize)
    private val lock = Object()

    fun summary(): String {
        // Example: sent 10, ok 7, fail 1 gives received 8, error_rate 1/8 = 0.125 and drop_rate
        // (10-7)/10 = 0.3; the max with 1 avoids dividing by zero.
        return "$host:$port -> total_sent: ${sentCount.get()}, " +
                "received: ${okCount.get() + failCount.get()} " +
                "fail: ${failCount.get()} error_rate: ${failCount.toFloat() / max(failCount.get() + okCount.get(), 1)}" +
                " drop_rate: ${(sentCount.get() - okCount.get()).toFloat() / max(sentCount.get(), 1)}"
    }

    // The names the resolver's summary and the probes use for the same counters
    fun onRequest(c: Long = -1) = packetSent(c)
    fun onSuccess(c: Long = -1) = packetOk(c)
    fun onFailure(c: Long = -1) = packetFail(c)
    fun dropRate() = getDropRate()
    fun markStart() = packetSent()
    fun markSuccess() = packetOk()
    fun markFailure() = packetFail()
    val successPackets get() = okCount
    val failurePackets get() = failCount

    /**
     * Static forms of the counter calls that take the target instance as an argument.
     */
    companion object {
        fun markSent(qos: Qos) = qos.packetSent()
        fun markOk(qos: Qos) = qos.packetOk()
        fun markFail(qos: Qos) = qos.packetFail()
    }

    // state: 0 = sent, 1 = failed, 2 = ok
    private inner class Packet(val sentAt: Long, var state: Int)

    fun packetFail(c: Long = -1) {
        failCount.incrementAndGet()
        /**
         * An id of -1 means no id, so only the totals change.
         */
        if (maxLruSize != 1 && c != -1L) {
            GlobalScope.launch {
                delay(3000)
                synchronized(lock) {
                    // Marks the first queued entry with this id as failed.
                    lruQueue.firstOrNull { it.sentAt == c }?.state = 1
                }
            }
        }
    }

    fun packetOk(c: Long = -1) {
        okCount.incrementAndGet()
        if (maxLruSize != 1 && c != -1L) {
            GlobalScope.launch {
                delay(3000)
                synchronized(lock) {
                    // Marks the first queued entry with this id as ok.
                    lruQueue.firstOrNull { it.sentAt == c }?.state = 2
                }
            }
        }
    }

    fun getDropRate(): Float {
        // Counts failed packets as dropped too: sent 10, ok 7 gives 0.3.
        return (sentCount.get() - okCount.get()) / max(sentCount.get(), 1).toFloat()
    }

    fun getLruDropRate(): Float {
        if (maxLruSize == 1) throw IllegalStateException("getLruDropRate is not supported when maxLruSize == 1")
        // Reports 0 until the window is half full by integer division, e.g. 5 entries when
        // maxLruSize is 10.
        if (lruQueue.size < maxLruSize / 2) return 0f
        return synchronized(lock) {
            // Entries not yet ok, still pending ones included, count as dropped: 8 entries with 6
            // ok give 0.25.
            lruQueue.size.toFloat().let { size -> (size - lruQueue.filter { it.state == 2 }.size) / size }
        }
    }

    fun getLruErrorRate(): Float {
        if (maxLruSize == 1) throw IllegalStateException("getLruErrorRate is not supported when maxLruSize == 1")
        if (lruQueue.size < maxLruSize / 2) return 0f
        return synchronized(lock) {
            val errors = lruQueue.count { it.state == 1 }
            val oks = lruQueue.count { it.state == 2 }
            // Pending entries are left out: 1 failed and 3 ok give 0.25.
            errors.toFloat() / max(errors + oks, 1).toFloat()
        }
    }

    fun packetSent(c: Long = -1) {
        sentCount.incrementAndGet()
        if (maxLruSize != 1 && c != -1L) {
            GlobalScope.launch {
                delay(3000)
                synchronized(lock) {
                    // Dropping the oldest first keeps the window at the latest maxLruSize sends
                    // and leaves room for the offer.
                    if (lruQueue.size >= maxLruSize) {
                        lruQueue.pollFirst()
                    }
                    lruQueue.offer(Packet(c, 0))
                }
            }
        }
    }
}
