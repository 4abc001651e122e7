package app.location2

import api.ConnectionApi
import api.ServerApi
import api2.LogConfigService
import app.net3.RetrofitInstanceJob
import app.net3.VpnManager2
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Process-wide lazy singletons; every service except ze.u_2 is created from ze.u_2 through b.
 */
class Injection {
    companion object {
        var vpnManager: VpnManager2? = null
        var connectionService: ServerApi? = null
        var apiService: ConnectionApi? = null
        var settingsStore: LogConfigService? = null
        var appDatabase: ze.u_2? = null

        /**
         * Matches by isAssignableFrom, so the first branch whose type can hold the requested class
         * wins; unknown classes throw IllegalArgumentException.
         */
        fun <T : Any> getService(objectClass: Class<T>): T = when {
            objectClass.isAssignableFrom(ze.u_2::class.java) -> {
                if (appDatabase == null) {
                    // Double-checked init under the Injection class lock; the second null check
                    // stops two threads from both building the instance.
                    synchronized(Injection::class.java) {
                        if (appDatabase == null) {
                            // Blocks the calling thread until RetrofitInstanceJob finishes on
                            // wc.f1_2.b(), so the first caller waits for construction.
                            appDatabase = runBlocking {
                                GlobalScope.async(wc.f1_2.b()) {
                                    RetrofitInstanceJob().run()
                                }.await()
                            }
                        }
                    }
                }
                appDatabase
            }

            objectClass.isAssignableFrom(ConnectionApi::class.java) -> {
                if (apiService == null) {
                    synchronized(Injection::class.java) {
                        if (apiService == null) {
                            // Re-entering getService while holding the same lock is fine because
                            // JVM monitors are reentrant.
                            apiService = getService(ze.u_2::class.java).b(ConnectionApi::class.java)
                        }
                    }
                }
                apiService
            }

            objectClass.isAssignableFrom(ServerApi::class.java) -> {
                if (connectionService == null) {
                    synchronized(Injection::class.java) {
                        if (connectionService == null) {
                            connectionService = getService(ze.u_2::class.java).b(ServerApi::class.java)
                        }
                    }
                }
                connectionService
            }

            objectClass.isAssignableFrom(LogConfigService::class.java) -> {
                if (settingsStore == null) {
                    synchronized(Injection::class.java) {
                        if (settingsStore == null) {
                            settingsStore = getService(ze.u_2::class.java).b(LogConfigService::class.java)
                        }
                    }
                }
                settingsStore
            }

            objectClass.isAssignableFrom(VpnManager2::class.java) -> {
                if (vpnManager == null) {
                    synchronized(Injection::class.java) {
                        if (vpnManager == null) {
                            vpnManager = getService(ze.u_2::class.java).b(VpnManager2::class.java)
                        }
                    }
                }
                vpnManager
            }

            else -> throw IllegalArgumentException("Unknown Singleton class")
        } as T
    }
}
