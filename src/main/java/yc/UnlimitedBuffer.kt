/*
 * A channel whose buffer never fills. offerInternal first tries the superclass, which hands the
 * element on directly. If that fails, it stores the element with sendBuffered, and it loops only
 * when neither step gives a final answer. On close, completeResumeSend walks the waiters. Elements
 * still held go to onUndeliveredElement, and other waiters are resumed with the Closed token.
 */
package yc

import bd.UndeliveredElementException
import bd.callUndeliveredElementCatchingException

internal open class UnlimitedBuffer<E>(onUndeliveredElement: ((E) -> Unit)?) :
    SendChannelBase<E>(onUndeliveredElement) {

    override fun completeResumeSend(waiter: Any?, closed: Closed<*>) {
        var undeliveredException: UndeliveredElementException? = null
        when (waiter) {
            null -> {} // nothing to do
            is ArrayList<*> -> {
                // waiters are handled from last to first
                for (i in waiter.indices.reversed()) {
                    val waiterI = waiter[i] as Waiter
                    if (waiterI is SendOp.Element) {
                        // The running exception is passed in and the returned one kept, so after
                        // the loop at most one exception remains.
                        undeliveredException = onUndeliveredElement?.callUndeliveredElementCatchingException(waiterI.element, undeliveredException)
                    }
                    else {
                        waiterI.resumeSend(closed)
                    }
                }
            }
            is SendOp.Element -> undeliveredException = onUndeliveredElement?.callUndeliveredElementCatchingException(waiter.element, null)
            else -> (waiter as Waiter).resumeSend(closed)
        }
        // This is thrown only after every waiter has been handled, so a failing handler does not
        // stop the rest from being resumed.
        undeliveredException?.let { throw it }
    }

    override fun offerInternal(element: E): Any {
        while (true) {
            val result = super.offerInternal(element)
            when {
                result === OFFER_SUCCESS -> return OFFER_SUCCESS
                result === OFFER_FAILED -> {
                    // null means stored and a Closed ends the offer. Any other result goes around
                    // the loop again.
                    when (val sendResult = sendBuffered(element)) {
                        null -> return OFFER_SUCCESS
                        is Closed<*> -> return sendResult
                    }
                    // otherwise retry
                }
                result is Closed<*> -> return result
                else -> error("Invalid offerInternal result $result")
            }
        }
    }

    /**
     * These fixed flags report the buffer as always empty and never full, so no offer is refused
     * for lack of space.
     */
    final override val isBufferAlwaysEmpty: Boolean get() = true
    final override val isBufferEmpty: Boolean get() = true
    final override val isBufferAlwaysFull: Boolean get() = false
    final override val isBufferFull: Boolean get() = false
}
