/*
 * Provides a shared continuation that reports the empty coroutine context and discards any result
 * passed to resumeWith, successful or failed.
 */
package app.ixridex

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class EmptyContinuation : Continuation<Any?> {
    companion object {
        val instance = EmptyContinuation()
        val emptyContext: CoroutineContext = EmptyCoroutineContext
    }

    override val context: CoroutineContext
        get() = emptyContext

    override fun resumeWith(result: Result<Any?>) {}
}
