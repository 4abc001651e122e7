@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) = runSafely(completion) {
    createCoroutineUnintercepted(receiver, completion).intercepted()
        .resumeCancellableWith(Result.success(Unit), onCancellation)
}

/**
 * Resumes this continuation with [Unit] in a cancellable way; a failure is passed to [fatalCompletion].
 */
fun Continuation<Unit>.startCoroutineCancellable(fatalCompletion: Continuation<*>) = runSafely(fatalCompletion) {
    intercepted().resumeCancellableWith(Result.success(Unit))
}

/**
 * Runs given block and completes completion with its exception if it occurs.
 */
private inline fun runSafely(completion: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
    }
}
