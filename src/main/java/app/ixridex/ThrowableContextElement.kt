/*
 * Carries a throwable in a coroutine context, keyed by its own companion object.
 */
package app.ixridex

import kotlin.coroutines.CoroutineContext

class ThrowableContextElement(
    val cause: Throwable
) : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<ThrowableContextElement>

    override val key: CoroutineContext.Key<*> = Key
}
