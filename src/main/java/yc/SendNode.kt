/*
 * Base for queued send waiters. tryResumeSend always reports OFFER_SUCCESS, and subclasses define
 * how they react to closing.
 */
package yc

import bd.Node
import bd.Symbol

internal abstract class SendNode<E> : Node(), Offer<E> {
    override fun tryResumeSend(): Symbol = OFFER_SUCCESS

    open fun undeliveredHandler(value: E): ((Throwable) -> Unit)? = null

    abstract fun resumeSend(closed: Closed<*>)
}
