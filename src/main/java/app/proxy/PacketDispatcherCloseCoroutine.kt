/*
 * Polls every 100 ms while the dispatcher runs; once the pool lacks libbcde.so or is null, it
 * clears dispatching and kills the process, then cancels and joins the dispatch job.
 */
package app.proxy

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay

internal suspend fun closePacketDispatcher(dispatcher: MyPacketDispatcher) {
    val log = { "start packet dispatching job.join() return thread=${Thread.currentThread().id}" }
    var exit = false
    while (true) {
        if (!dispatcher.running.get() || exit) {
            break
        }
        exit = dispatcher.processPool?.processes?.containsKey("libbcde.so")?.not() ?: true
        if (exit) {
            dispatcher.dispatching.set(false)
            dispatcher.killProcess()
        }
        delay(100)
    }
    dispatcher.job?.cancelAndJoin()
    val joinEnd = {
        "end packet dispatching job.join() return"
    }
}
