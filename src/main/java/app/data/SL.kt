/*
 * Builds each Retrofit service interface on first request and caches it by class. Calls are
 * synchronized, so concurrent callers share one instance, and the first call blocks until Retrofit
 * is ready.
 */
package app.data

import app.network.Retrofit
import kotlinx.coroutines.runBlocking

/** Service locator: each backend service is built once from the shared Retrofit. */
object SL {
    private val services = HashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> get(cls: Class<T>): T = services.getOrPut(cls) {
        runBlocking { Retrofit.instanceAsync().await() }.create(cls) as Any
    } as T
}
