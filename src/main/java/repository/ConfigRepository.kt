/*
 * isConfigEnable forwards to the shared FirebaseRepository's canShowReleaseAds, read afresh on
 * each call.
 */
package repository

import app.firebase.FirebaseRepository

/** The remote switch the self-served ads read. */
class ConfigRepository private constructor() {
    fun isConfigEnable() = FirebaseRepository.getOrCreateInstance().canShowReleaseAds()

    companion object {
        private val instance by lazy { ConfigRepository() }

        fun get() = instance
    }
}
