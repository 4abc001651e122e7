/*
 * Cancels a server's supervisor job and waits for it to finish, logging each stage.
 */
package app.proxy

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

suspend fun closeLocalProxyQos(server: LocalProxyQosServer){
    // NonCancellable lets the join finish even if the calling coroutine is cancelled meanwhile.
    withContext(server.dispatcher + NonCancellable) {
        PStore.d { "start to close drop rate server" }
        server.supervisor?.job?.cancelAndJoin()
        PStore.d { "end to close drop rate server" }
    }
    PStore.d { "local drop rate server return" }
}
