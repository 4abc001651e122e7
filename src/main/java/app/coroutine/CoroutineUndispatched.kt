/*
 * Starts a suspending block directly on the calling thread, without a dispatcher, and turns its
 * immediate outcome into a continuation resume or a returned value. The two start functions invoke
 * the block with the probed continuation. They resume it with success when the block returns
 * synchronously and with failure when it throws, and leave a suspended block to resume itself
 * later. The callUndispatched pair instead run the block against a ScopeCoroutine and push its
 * outcome through makeCompletingOnce. They map the resulting state to a returned value,
 * COROUTINE_SUSPENDED or a thrown exception.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

fun <R, T> startCoroutineUndispatched(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>
) {
    // The continuation from the probe is the one the block runs with and the one resumed below, so
    // both paths complete the same object.
    val co = probeCoroutineCreated(completion)
    val r = try {
        val ctx = completion.context
        // Installs the completion context's thread-local elements only for the synchronous part of
        // the block; nc holds what must be put back.
        val nc = updateThreadContext(ctx, null)
        try {
            (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, co)
        } finally {
            // Runs in finally so the thread's previous context returns even when the block throws.
            restoreThreadContext(ctx, nc)
        }
    } catch (e: Throwable) {
        // A synchronous throw completes the coroutine with failure, and the return keeps it from
        // also being resumed with success.
        co.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes co itself later, so resuming here as well would complete it twice.
    if (r !== COROUTINE_SUSPENDED) {
        co.resumeWith(Result.success(r as T))
    }
}

/**
 * Same as [startCoroutineUndispatched] but without updating the thread context.
 */
fun <R, T> startCoroutineUndispatchedSafe(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>
) {
    // The same flow as startCoroutineUndispatched, but the block sees whatever thread context the
    // caller already has.
    val co = probeCoroutineCreated(completion)
    val r = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, co)
    } catch (e: Throwable) {
        co.resumeWith(Result.failure(e))
        return
    }
    if (r !== COROUTINE_SUSPENDED) {
        co.resumeWith(Result.success(r as T))
    }
}

/**
 * Calls the suspending lambda in an undispatched way, like [startCoroutineUndispatched],
 * but result is returned directly instead of using Continuation.
 * This function returns either result, COROUTINE_SUSPENDED, or throws exception.
 */
internal fun <T, R> callUndispatched(
    coroutine: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    // The scope coroutine itself is the continuation, and a thrown exception is wrapped so it
    // takes the same completion path as a normal result.
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // When children are still running the state is COMPLETING_WAITING_CHILDREN, so the caller
    // suspends until they finish instead of getting a value.
    return when (val newState = coroutine.makeCompletingOnce(result)) {
        COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
        is CompletedExceptionally -> throw recoverStackTrace(newState.cause, coroutine.uCont)
        else -> newState.unboxState()
    }
}

/**
 * Same as [callUndispatched], but a timeout cancellation owned by [coroutine] is not rethrown.
 */
internal fun <T, R> callUndispatchedChecked(
    coroutine: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    // The block's raw outcome is kept in result because the timeout branch below must tell the
    // block's own failure from the coroutine's final state.
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    return when (val newState = coroutine.makeCompletingOnce(result)) {
        COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
        is CompletedExceptionally -> {
            val cause = newState.cause
            // a timeout of this very coroutine is swallowed; the block's own failure still propagates
            if (cause is TimeoutCancellationException && cause.coroutine === coroutine) {
                // result, not newState, is checked here, so the block's own exception is rethrown
                // in place of the timeout.
                if (result is CompletedExceptionally)
                    throw recoverStackTrace(result.cause, coroutine.uCont)

                // The block returned normally before the timeout took effect, so its value is
                // returned as is.
                result
            } else {
                // Any other cause, including a timeout owned by a different coroutine, is rethrown
                // with its stack trace recovered against uCont.
                throw recoverStackTrace(cause, coroutine.uCont)
            }
        }
        else -> newState.unboxState()
    }
}
