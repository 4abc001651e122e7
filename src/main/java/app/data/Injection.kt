/*
 * Acts as a hand-rolled service locator: getSingleton tests the requested class against a fixed
 * list of types and returns an instance built on first use. Retrofit is built first, with the
 * calling thread blocked until RetrofitClient.instanceAsync() completes. Every other listed type
 * comes from that Retrofit's create, so the first request for any service also builds Retrofit.
 * Instances are cached in companion fields, checked once outside and once inside a lock on
 * Injection's class, except DataSource, which is created anew each time. Unlisted types throw
 * IllegalArgumentException.
 */
package app.data

import android.app.Application
import retrofit2.Retrofit
import servers.ServerRepository
import app.api.UpgradeApi
import upgrade.PreferencesStore
import app.promo.api.InvitationApi
import app.api.FeedbackService
import feedback.SubscriptionRepository
import api.RequestService
import analytics.AnalyticsTracker
import app.network.Retrofit as RetrofitClient
import app.network.VpnController
import app.source.DataSource
import kotlinx.coroutines.runBlocking

class Injection {
    companion object {
        /**
         * Holds the factory that getAppContainer creates on its first call and returns on every
         * later call.
         */
        private var appContainer: AppViewModelFactory? = null
        /**
         * Each of these cached fields starts null and is assigned only inside the lock in
         * getSingleton, after which that same instance is returned.
         */
        private var retrofit: Retrofit? = null
        private var serverRepository: ServerRepository? = null
        private var upgradeApi: UpgradeApi? = null
        private var preferencesStore: PreferencesStore? = null
        private var invitationApi: InvitationApi? = null
        private var requestService: RequestService? = null
        private var feedbackService: FeedbackService? = null
        private var subscriptionRepository: SubscriptionRepository? = null
        private var analyticsTracker: AnalyticsTracker? = null
        private var vpnController: VpnController? = null

        fun getAppContainer(application: Application): AppViewModelFactory {
            // There is no lock here, unlike in getSingleton, and later calls return the first
            // factory whatever application they pass in.
            if (appContainer == null) {
                appContainer = AppViewModelFactory(
                    application
                )
            }
            return appContainer!!
        }

        // The names the callers use for getAppContainer and getSingleton.
        fun provideAppViewModelFactory(application: Application) = getAppContainer(application)
        /**
         * The koin, instance and serviceLocator properties below all return this companion, so a
         * call such as Injection.koin[Retrofit::class.java] goes through this get operator to
         * getSingleton.
         */
        operator fun <T> get(objectClass: Class<T>): T = getSingleton(objectClass)
        fun <T> createService(objectClass: Class<T>): T = getSingleton(objectClass)
        fun <T> createApi(objectClass: Class<T>): T = getSingleton(objectClass)
        fun <T> resolve(objectClass: Class<T>): T = getSingleton(objectClass)
        val koin get() = this
        val instance get() = this
        val serviceLocator get() = this

        /**
         * Each branch casts its cached object to T. The cast is unchecked because of type erasure,
         * and it relies on the branch having been picked by the isAssignableFrom test.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> getSingleton(objectClass: Class<T>): T {
            // Branches are tried in order, and each one matches when objectClass is the listed
            // type or one of its supertypes. For example, a request for Any::class.java is
            // answered by the first branch, which returns the Retrofit instance.
            return when {
                objectClass.isAssignableFrom(
                    Retrofit::class.java
                ) -> {
                    // The outer check skips the lock once the value exists, and the inner check
                    // keeps two threads that both passed the outer check from building it twice.
                    if (retrofit == null) {
                        synchronized(
                            Injection::class.java
                        ) {
                            if (retrofit == null) {
                                // This is a blocking call
                                retrofit = runBlocking {
                                    // While this waits, the class lock stays held, so other
                                    // threads needing any singleton that is not yet built wait as
                                    // well. If await throws, runBlocking rethrows it, retrofit
                                    // stays null, and the next request tries again.
                                    RetrofitClient.instanceAsync().await()
                                }
                            }
                        }
                    }
                    retrofit as T
                }

                objectClass.isAssignableFrom(
                    ServerRepository::class.java
                ) -> {
                    if (serverRepository == null) {
                        synchronized(
                            Injection::class.java
                        ) {
                            if (serverRepository == null) {
                                // This nested getSingleton call runs while the lock is already
                                // held. JVM monitors are reentrant, so the same thread can enter
                                // the Retrofit branch's synchronized block without deadlocking.
                                serverRepository =
                                    getSingleton(
                                        Retrofit::class.java
                                    ).create(
                                        ServerRepository::class.java
                                    )
                            }
                        }
                    }
                    serverRepository as T
                }

                objectClass.isAssignableFrom(
                    UpgradeApi::class.java
                ) -> {
                    if (upgradeApi == null) {
                        synchronized(
                            Injection::class.java
                        ) {
                            if (upgradeApi == null) {
                                upgradeApi = getSingleton(
                                    Retrofit::class.java
                                ).create(
                                    UpgradeApi::class.java
                                )
                            }
                        }
                    }
                    upgradeApi as T
                }

                // Retrofit.create is applied to PreferencesStore just as it is to the API types,
                // so it must be an interface that Retrofit can implement.
                objectClass.isAssignableFrom(PreferencesStore::class.java) -> {
                    if (preferencesStore == null) {
                        synchronized(
                            Injection::class.java
                        ) {
                            if (preferencesStore == null) {
                                preferencesStore =
                                    getSingleton(
                                        Retrofit::class.java
                                    ).create(
                                        PreferencesStore::class.java
                                    )
                            }
                        }
                    }
                    preferencesStore as T
                }

                objectClass.isAssignableFrom(
                    InvitationApi::class.java
                ) -> {
                    if (invitationApi == null) {
                        synchronized(
                            Injection::class.java
                        ) {
                            if (invitationApi == null) {
                                invitationApi = getSingleton(
                                    Retrofit::class.java
                                ).create(
                                    InvitationApi::class.java
                                )
                            }
                        }
                    }
                    invitationApi as T
                }

                objectClass.isAssignableFrom(
                    RequestService::class.java
                ) -> {
                    if (requestService == null) {
                        synchronized(
                            Injection::class.java
                        ) {
                            if (requestService == null) {
                                requestService =
                                    getSingleton(
                                        Retrofit::class.java
                                    ).create(RequestService::class.java)
                            }
                        }
                    }
                    requestService as T
                }

                objectClass.isAssignableFrom(
                    FeedbackService::class.java
                ) -> {
                    if (feedbackService == null) {
                        synchronized(
                            Injection::class.java
                        ) {
                            if (feedbackService == null) {
                                feedbackService =
                                    getSingleton(
                                        Retrofit::class.java
                                    ).create(FeedbackService::class.java)
                            }
                        }
                    }
                    feedbackService as T
                }

                objectClass.isAssignableFrom(
                    SubscriptionRepository::class.java
                ) -> {
                    if (subscriptionRepository == null) {
                        synchronized(
                            Injection::class.java
                        ) {
                            if (subscriptionRepository == null) {
                                subscriptionRepository =
                                    getSingleton(
                                        Retrofit::class.java
                                    ).create(
                                        SubscriptionRepository::class.java
                                    )
                            }
                        }
                    }
                    subscriptionRepository as T
                }

                // This branch uses the same build-once-under-lock steps as the branches above,
                // written on a single line.
                objectClass.isAssignableFrom(AnalyticsTracker::class.java) -> {
                    if (analyticsTracker == null) {
                        synchronized(
                            Injection::class.java
                        ) {
                            if (analyticsTracker == null) {
                                analyticsTracker = getSingleton(Retrofit::class.java).create(AnalyticsTracker::class.java)
                            }
                        }
                    }
                    analyticsTracker as T
                }

                objectClass.isAssignableFrom(
                    VpnController::class.java
                ) -> {
                    if (vpnController == null) {
                        synchronized(
                            Injection::class.java
                        ) {
                            if (vpnController == null) {
                                vpnController =
                                    getSingleton(
                                        Retrofit::class.java
                                    ).create(VpnController::class.java)
                            }
                        }
                    }
                    // Unlike this branch and those above, the DataSource branch below caches
                    // nothing, so each request creates a new Retrofit implementation.
                    vpnController as T
                }

                // LocationRepository's DataSource, built through the shared Retrofit like the rest.
                objectClass.isAssignableFrom(DataSource::class.java) -> getSingleton(Retrofit::class.java).create(DataSource::class.java) as T

                else -> throw IllegalArgumentException("Unknown Singleton class")
            }
        }
    }
}
