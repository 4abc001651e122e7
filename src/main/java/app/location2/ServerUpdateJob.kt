/*
 * Fetches the server list by racing two lazy sources, one through ServerApi and one through a
 * proxy interface server, against a timeout inside a retry loop guarded by repository.fetching.
 * Each pass waits out any earlier error, resets per-pass flags, selects the first deferred to
 * finish, and rethrows a recorded error when none yields data. A result with servers and freshness
 * code of at least 2 is saved and forces the long wait on the next pass. The three deferreds share
 * errorRef and the per-pass fetching and finished flags, which each branch sets on failure and the
 * others pass to ConnectionUtil.suspendDelay.
 */
package app.location2

import analysis.BuryingPoint
import api.ServerApi
import com.miderex.core.model.Proxy
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.connection.ConnectionUtil
import com.miderex.sdk.connection.model.AllServers2
import carrier.config.DeviceStore
import carrier.config.ServerConfig
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import app.network2.NetworkRepository
import util.AndroidNetHelper

/**
 * Encapsulates the multi-source server-list fetch-with-retry job.
 * Owns per-attempt fetching state; shared dependencies live on LocationRepository.
 */
internal class ServerUpdateJob(
    private val repository: LocationRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Holds whatever the latest select produced and is replaced at the start of each run.
     */
    private var serversRef: Ref.ObjectRef<AllServers2?> = Ref.ObjectRef()
    private var errorRef: Ref.ObjectRef<Exception?> = Ref.ObjectRef()
    /**
     * Counts failed passes; at 3 the loop sleeps 30 minutes (30 × 60 × 1000 ms) and starts
     * counting again.
     */
    private var retryCount: Int = 0
    /**
     * Set once per run, so every remaining-time calculation below measures from the start of the
     * run, not from the start of the current pass.
     */
    private var startTime: Long = 0L

    suspend fun run() {
        // Only one run proceeds at a time; a concurrent caller finds the flag already true and
        // returns at once.
        if (!repository.fetching.compareAndSet(false, true)) return

        serversRef = Ref.ObjectRef()
        errorRef = Ref.ObjectRef()
        startTime = System.currentTimeMillis()
        retryCount = 0

        // The loop continues while repository.fetching stays true; nothing in this method clears
        // it.
        while (repository.fetching.get()) {
            // Cap retries
            if (retryCount >= 3) {
                delay(30 * 60 * 1000L)
                retryCount = 0
            }

            // Wait before retry based on error type
            when (errorRef.element) {
                is UnknownHostException -> delay(1000L)
                // A null error means the first pass or a pass after success, so no short back-off
                // is applied.
                null -> Unit
                else -> delay(1000L)
            }
            // Cleared before the race so a stale error cannot be mistaken for this pass's failure.
            errorRef.element = null

            val fetching = AtomicBoolean(false)
            val finished = AtomicBoolean(false)
            // Snapshot used after the race to tell whether the catch block already counted this
            // pass as failed.
            val retriesBefore = retryCount

            try {
                // Lazy start means neither branch runs until select subscribes to it.
                val cloudflare = scope.async<AllServers2?>(start = CoroutineStart.LAZY) {
                    var error: Exception? = null
                    try {
                        val servers = ServerApi.fetchServers(
                            dao = repository.dao,
                            packageName = DeviceStore.getInstance().context.packageName,
                        )
                        // A non-empty mcc map is persisted as JSON under LastMccList even when the
                        // server list itself turns out empty.
                        servers?.mcc?.takeIf { it.isNotEmpty() }?.let { mccList ->
                            val json = SettingsStore.getInstance().gson.toJson(mccList, MccListMapType().type)
                            Logs.log { "MccListLog($mccList)" }
                            DeviceStore.getInstance().prefs.edit()
                                .putString("LastMccList", json).apply()
                        }
                        Logs.log { "cloudflare success get allAservers" }
                        if (!AllServers2.hasServers(servers)) {
                            throw IllegalArgumentException("data list is empty -$servers")
                        }
                        return@async servers
                    } catch (e: Exception) {
                        error = e
                    }
                    if (NetworkRepository.getInstance().isNetworkAvailable()) {
                        Logs.log { "cloudflare pa/v3/dist error" }
                    }
                    // Marks this branch as failed so the proxy branch and the timeout can stop
                    // waiting on it.
                    finished.set(true)
                    // Time left in the run, floored at zero: with timeoutMillis 10000 and 3500 ms
                    // elapsed this is 6500; after 12000 ms it is 0.
                    val remaining = maxOf(repository.timeoutMillis - (System.currentTimeMillis() - startTime), 0L)
                    ConnectionUtil.suspendDelay(remaining, listOf(fetching))
                    errorRef.element = error
                    null
                }

                val proxy = scope.async<AllServers2?>(start = CoroutineStart.LAZY) {
                    val proxyRef = Ref.ObjectRef<Proxy?>()
                    var error: Exception? = null
                    try {
                        val proxy = ConnectionUtil.getInterfaceServer()
                            ?: throw IllegalArgumentException("no interface server can be found")
                        proxyRef.element = proxy
                        val url = "http://${proxy.host}:800/${ServerConfig.getInstance().proxyPrefix}.json"
                        val servers = repository.dao.getServers(url)
                        Logs.log { "proxy server success get allAservers" }
                        servers?.mcc?.takeIf { it.isNotEmpty() }?.let { mccList ->
                            val json = SettingsStore.getInstance().gson.toJson(mccList, MccListMapType().type)
                            Logs.log { "MccListLog($mccList)" }
                            DeviceStore.getInstance().prefs.edit()
                                .putString("LastMccList", json).apply()
                        }
                        if (!AllServers2.hasServers(servers)) {
                            throw IllegalArgumentException("data list is empty")
                        }
                        // Freshness code 4 returns immediately; any other code holds the result
                        // until 10000 ms after startTime or until finished is set, giving the
                        // first branch a chance to win the select.
                        val code = AllServers2.getFreshness(servers)
                        Logs.log { "${proxyRef.element?.host} proxy server success get allServers code=$code real code=${servers?.time}" }
                        if (code == 4) {
                            return@async servers
                        } else {
                            val remaining = maxOf(10000 - (System.currentTimeMillis() - startTime), 0L)
                            ConnectionUtil.suspendDelay(remaining, listOf(finished))
                            Logs.log { "proxy server success get allAservers return" }
                            return@async servers
                        }
                    } catch (e: Exception) {
                        error = e
                    }
                    if (NetworkRepository.getInstance().isNetworkAvailable()) {
                        Logs.log { "http://${proxyRef.element?.host}:800/${AndroidNetHelper.getSignature(DeviceStore.getInstance().context.packageName)}.json error" }
                    }
                    // Despite its name, fetching is set here to signal that the proxy branch
                    // failed, which the first branch and the timeout pass to suspendDelay.
                    fetching.set(true)
                    val remaining = maxOf(repository.timeoutMillis - (System.currentTimeMillis() - startTime), 0L)
                    ConnectionUtil.suspendDelay(remaining, listOf(finished))
                    errorRef.element = error
                    null
                }

                // Records a timeout error only if no branch stored one, so a real failure reason
                // takes precedence.
                val timeout = scope.async<AllServers2?>(start = CoroutineStart.LAZY) {
                    ConnectionUtil.suspendDelay(repository.timeoutMillis, listOf(fetching, finished))
                    if (errorRef.element == null) {
                        errorRef.element = java.util.concurrent.CancellationException("fetch servers exceed 10s")
                    }
                    null
                }

                // Returns the value of whichever deferred completes first; a failing branch
                // completes with null after its wait.
                serversRef.element = select<AllServers2?> {
                    timeout.onAwait { it }
                    cloudflare.onAwait { it }
                    proxy.onAwait { it }
                }
                // A null winner with a stored error is rethrown so the catch below logs it and
                // counts the retry.
                if (serversRef.element == null) {
                    errorRef.element?.let { throw it }
                }
            } catch (e: Exception) {
                Logs.log { "AllServers get error e=${e.message}" }
                errorRef.element = e
                retryCount++
            }

            // Freshness is read even when the pass failed, on whatever serversRef holds.
            val code = AllServers2.getFreshness(serversRef.element)
            Logs.log { "get allAservers code=$code" }
            if (AllServers2.hasServers(serversRef.element) && code >= 2) {
                // Setting retryCount to 3 after saving makes the next pass take the 30-minute
                // delay before fetching again.
                SettingsStore.getInstance().saveAllServers(serversRef.element!!)
                Logs.log { "half day fresh AllServers2 get=${serversRef.element}" }
                // Next pass waits out the long delay before refreshing again
                retryCount = 3
                continue
            }
            // Counts the pass once when the catch did not, for example a null result with no error
            // or data whose freshness is below 2.
            if (retryCount == retriesBefore) retryCount++
            errorRef.element = IllegalArgumentException("data list is empty")
        }

        VpnRepository.getInstance().restartFlag.get()
        val date = System.currentTimeMillis()
        BuryingPoint.getInstance().reportApi("/pa/v3/dist")
    }
}
