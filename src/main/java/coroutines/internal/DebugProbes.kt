/*
 * Debug probe hooks that do nothing: the creation probe returns the continuation unchanged, and
 * the resume and suspend probes are empty.
 */
package coroutines.internal

import kotlin.coroutines.Continuation

inline fun <T> Continuation<T>.probeCoroutineCreated(): Continuation<T> = this


inline fun Continuation<*>.probeCoroutineResumed(): Unit {}


inline fun Continuation<*>.probeCoroutineSuspended(): Unit {}
