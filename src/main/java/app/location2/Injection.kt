/*
 * Hands out one shared instance per supported type. getService picks a branch by type, creates the
 * instance on first use under a lock on the Injection class, caches it in a companion field and
 * returns it. Each service branch first obtains Retrofit through the same method, so Retrofit is
 * in place before any service is built.
 */
package app.location2

import api.ConnectionApi
import api.ServerApi
import api2.LogConfigService
import app.net3.RetrofitInstanceJob
import app.net3.VpnManager2
import retrofit2.Retrofit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Process-wide lazy singletons; every service except Retrofit is created from Retrofit through create.
 */
class Injection {
    companion object {
        /**
         * Each field caches one instance and is public and mutable. A non-null value set from
         * outside is returned as is, and a field set to null is rebuilt on the next call.
         */
        var vpnManager: VpnManager2? = null
        var connectionService: ServerApi? = null
        var apiService: ConnectionApi? = null
        var settingsStore: LogConfigService? = null
        var appDatabase: Retrofit? = null

        /**
         * Branches test objectClass.isAssignableFrom, so a supertype also matches. For example,
         * Any::class.java hits the first branch and returns Retrofit. A type that matches no
         * branch throws IllegalArgumentException.
         */
        fun <T : Any> getService(objectClass: Class<T>): T = when {
            objectClass.isAssignableFrom(Retrofit::class.java) -> {
                // The field is checked once without the lock and again inside it, so two racing
                // threads create only one instance.
                if (appDatabase == null) {
                    synchronized(Injection::class.java) {
                        if (appDatabase == null) {
                            // Blocks the calling thread until RetrofitInstanceJob finishes on
                            // Dispatchers.IO, so the first caller waits for construction.
                            appDatabase = runBlocking {
                                GlobalScope.async(Dispatchers.IO) {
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
                            // The nested getService call takes the same lock again; JVM monitors
                            // are reentrant, so this does not deadlock.
                            apiService = getService(Retrofit::class.java).create(ConnectionApi::class.java)
                        }
                    }
                }
                apiService
            }

            objectClass.isAssignableFrom(ServerApi::class.java) -> {
                if (connectionService == null) {
                    synchronized(Injection::class.java) {
                        if (connectionService == null) {
                            connectionService = getService(Retrofit::class.java).create(ServerApi::class.java)
                        }
                    }
                }
                connectionService
            }

            objectClass.isAssignableFrom(LogConfigService::class.java) -> {
                if (settingsStore == null) {
                    synchronized(Injection::class.java) {
                        if (settingsStore == null) {
                            settingsStore = getService(Retrofit::class.java).create(LogConfigService::class.java)
                        }
                    }
                }
                settingsStore
            }

            objectClass.isAssignableFrom(VpnManager2::class.java) -> {
                if (vpnManager == null) {
                    synchronized(Injection::class.java) {
                        if (vpnManager == null) {
                            vpnManager = getService(Retrofit::class.java).create(VpnManager2::class.java)
                        }
                    }
                }
                vpnManager
            }

            else -> throw IllegalArgumentException("Unknown Singleton class")
        } as T

        // The names the callers use for getService.
        fun <T : Any> get(objectClass: Class<T>): T = getService(objectClass)
        fun <T : Any> create(objectClass: Class<T>): T = getService(objectClass)
    }
}
