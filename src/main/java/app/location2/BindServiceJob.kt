/*
 * Binds the VPN service once per context and brings local flags in line with the service's running
 * state. run checks serviceClients outside and then inside a lock on the VpnRepository class, so
 * only one thread binds. That thread raises initialFlag and binds with three callbacks, each of
 * which pushes a Boolean into a channel. It blocks until one value arrives, maps the service
 * status code to flags and a broadcast, and then clears initialFlag. Callers that find a client
 * already present poll initialFlag instead of binding.
 */
package app.location2

import carrier.config.DeviceStore
import com.miderex.sdk.VpnRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

internal class BindServiceJob(private val repository: VpnRepository) {
    suspend fun run(): Boolean {
        val context = DeviceStore.getInstance().context
        if (repository.serviceClients[context]?.first == null) {
            var completed = false
            synchronized(VpnRepository::class.java) {
                if (repository.serviceClients[context]?.first == null) {
                    repository.initialFlag.set(true)
                    BindStartMessage
                    // Capacity 1 lets a callback's offer store its result even before runBlocking
                    // starts receiving.
                    val channel = Channel<Boolean>(1)
                    // The first callback reports true once registerCallback succeeds. The second
                    // reports false and clears the stop, restart and start flags before
                    // broadcasting a stop. The third only reports false.
                    repository.bindVpnService(context, { serviceInterface ->
                        try {
                            serviceInterface.registerCallback(repository.atLeastOneRunningStateListener)
                            channel.offer(true)
                        } catch (e: Exception) {
                            // One retry of registerCallback before reporting failure.
                            try {
                                serviceInterface.registerCallback(repository.atLeastOneRunningStateListener)
                                channel.offer(true)
                            } catch (e: Exception) {
                                channel.offer(false)
                            }
                        }
                    }, {
                        channel.offer(false)
                        repository.stopRequested.getAndSet(false)
                        repository.restartFlag.getAndSet(false)
                        repository.startRequested.getAndSet(false)
                        DeviceStore.getInstance().context
                        repository.onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_STOP")
                    }, {
                        channel.offer(false)
                    })
                    // Blocks this thread, while it still holds the lock, until a callback offers a
                    // value; that value becomes the result of run.
                    runBlocking {
                        completed = channel.receive()
                        DeviceStore.getInstance().context
                        val status = repository.getVpnStatusCode()
                        if (status != null) {
                            { "syncVpnStatus runningState=$status" }
                            // Example: status 2 sets restartFlag, clears stopRequested and
                            // broadcasts success. A null status, or any code other than 0, 1, 2 or
                            // 4, changes no flag and sends nothing.
                            when (status) {
                                0, 4 -> {
                                    repository.restartFlag.set(false)
                                    repository.stopRequested.set(false)
                                    repository.onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_STOP")
                                }
                                1 -> {
                                    repository.stopRequested.set(true)
                                    repository.onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_CONNECTING")
                                }
                                2 -> {
                                    repository.restartFlag.set(true)
                                    repository.stopRequested.set(false)
                                    repository.onVpnBroadcast("com.miderex.vpnsdk.ACTION_VPN_SUCCESS")
                                }
                            }
                        }
                    }
                    // Clearing this releases the callers waiting in the delay loop below.
                    repository.initialFlag.set(false)
                    BindEndMessage
                } else {
                    // Another thread finished binding while this one waited for the lock.
                    completed = true
                }
            }
            return completed
        }
        // Another caller is binding; wait until it finishes
        while (repository.initialFlag.get()) delay(200L)
        return true
    }
}
