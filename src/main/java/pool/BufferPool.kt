/*
 * Idle buffers wait in a lock-free queue; subclasses build fresh ones in allocate.
 */
package pool

import java.util.concurrent.ConcurrentLinkedQueue

/** The base of app.dns.QosPool: the idle buffers and how a new one is made. */
abstract class BufferPool(@JvmField val bufferSize: Int) {
    @JvmField
    val queue = ConcurrentLinkedQueue<Any>()

    abstract fun allocate(): Any
}
