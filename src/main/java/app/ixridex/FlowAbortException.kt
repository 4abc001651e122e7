package app.ixridex

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import app.vpn.api.u0_2

/**
 * Stops a flow early; collector records which collector aborted, so nested flows can tell their
 * own abort apart.
 */
class FlowAbortException(
    val collector: FlowCollector<*>
) : CancellationException("Flow was aborted, no more elements needed") {
    override fun fillInStackTrace(): Throwable {
        // The stack trace is only filled in when the debug flag is set.
        return if (u0_2.c()) {
            super.fillInStackTrace()
        } else {
            // Skips the stack walk; the exception carries an empty trace.
            stackTrace = emptyArray()
            this
        }
    }
}
