/*
 * Fetches Harbour ad entities from the remote AdApi and keeps copies in the creative DAO of
 * AppDatabase, keyed by ad type. One shared instance is built on the first read of INSTANCE, get
 * or getInstance, and the database opens lazily on the first DAO call.
 */
package app.ads

import app.api.AdApi
import app.data.SL
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.datasource.db.AppDatabase
import com.miderex.mangovpn.datasource.db.entity.HarbourAdEntity

// 广告数据仓库
class HarbourAdRepository(private val adApi: AdApi) {
    /**
     * Any Exception from the API becomes null, so callers cannot tell a failed request from an
     * empty result.
     */
    suspend fun getHarbourAd(adType: Int): HarbourAdEntity? {
        return try {
            adApi.getAd(adType)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Writes the type onto the entity that was passed in, before the insert, so getAdOf with the
     * same type later finds that row.
     */
    fun saveAd(adType: Int, ad: HarbourAdEntity) {
        ad.type = adType
        database.getCreativeDao().insert(ad)
    }

    fun getAdOf(adType: Int): HarbourAdEntity? {
        return database.getCreativeDao().getByType(adType)
    }

    fun updateAd(adType: Int, ad: HarbourAdEntity) {
        ad.type = adType
        database.getCreativeDao().update(ad)
    }

    fun deleteType(adType: Int) {
        database.getCreativeDao().deleteByType(adType)
    }

    fun getCachedAd(adType: Int) = getAdOf(adType)

    fun getAd(adType: Int) = getAdOf(adType)

    suspend fun loadAd(adType: Int) = getHarbourAd(adType)

    suspend fun fetchAd(adType: Int) = getHarbourAd(adType)

    fun deleteAd(adType: Int) = deleteType(adType)

    companion object {
        private var instance: HarbourAdRepository? = null
        private var initialized = false

        // Only reads the flag and creates nothing. The flag stays false until something first
        // reads INSTANCE, get or getInstance, and after that it never turns false.
        fun isReady(): Boolean {
            return initialized
        }

        fun isInitialed() = isReady()

        fun isInitialized() = isReady()

        fun isEnabled() = isReady()

        fun get() = INSTANCE

        fun getInstance() = INSTANCE

        /**
         * Double-checked lazy creation on the class lock; `instance` is not volatile. The
         * repository counts as initialised once the instance exists.
         */
        val INSTANCE: HarbourAdRepository
            get() {
                if (null == instance) {
                    synchronized(HarbourAdRepository::class.java) {
                        if (null == instance) {
                            instance = HarbourAdRepository(SL.get(AdApi::class.java))
                            initialized = true
                        }
                    }
                }
                return instance!!
            }
    }

    //在首次调用时初始化数据库实例
    val database: AppDatabase by lazy {
        // AppApplication.getContext must be non-null at the first DAO call, or the !! throws
        // there.
        AppDatabase.getDatabase(AppApplication.getContext()!!)
    }
}
