/*
 * Describes a coroutine frame through its caller frame and an optional stack trace element.
 */
package coroutines.internal

internal interface CoroutineStackFrame {
    val callerFrame: CoroutineStackFrame?
    val stackTraceElement: StackTraceElement?
}
