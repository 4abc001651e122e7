/*
 * Idle objects wait in a lock-free queue; subclasses make new ones in create.
 */
package support

import java.util.concurrent.ConcurrentLinkedQueue

/** The base of app.dns.BufferPool: the idle objects and how a new one is made. */
abstract class ObjectPool(@JvmField val maxNumber: Int) {
    @JvmField
    val pool = ConcurrentLinkedQueue<Any>()

    abstract fun create(): Any
}
