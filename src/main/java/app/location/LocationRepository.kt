/*
 * Loads the full server list, first from an in-memory cache and otherwise from an encrypted string
 * held by FirebaseRepository. That string is decoded through MemoryDataProvider.SyncAESEncrypt and
 * parsed with Gson into AllServers2. A single instance is created lazily by obtain(), using a
 * DataSource taken from Injection.koin.
 */
package app.location

import androidx.lifecycle.MutableLiveData
import app.data.Injection
import app.data.MemoryDataProvider
import app.firebase.FirebaseRepository
import app.source.DataSource
import com.google.gson.reflect.TypeToken
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.location.model.AllServers2
import kotlinx.coroutines.withContext
import kotlinx.coroutines.NonCancellable
import java.util.concurrent.atomic.AtomicBoolean

// LocationRepository：读取密文 -> 解密 -> Gson 解析
class LocationRepository private constructor(private val source: DataSource) {

    init {
        MutableLiveData<Any>()
        MutableLiveData<Any>()
        AtomicBoolean(false)
        AtomicBoolean(false)
    }

    suspend fun getLocalAllServers(): AllServers2? {
        return try {
            // 优先使用 MemoryDataProvider 的缓存
            var allServers: AllServers2? = MemoryDataProvider.getCachedAllServers()
            // A cached value is returned only if AllServers2.isValid accepts it; otherwise
            // allServers is overwritten by the parsed result below.
            if (AllServers2.isValid(allServers)) return allServers

            // 回落到 FirebaseRepository 的密文 -> 解密 -> Gson
            var encrypted = FirebaseRepository.getInstance().allServers
            // Decoding and parsing run in a NonCancellable context, so cancelling the caller does
            // not interrupt them once started; the encrypted text is trimmed before decoding.
            val decode = withContext(NonCancellable) {
                MemoryDataProvider.SyncAESEncrypt.decodeAsync(AppApplication.getAppContext(), encrypted.trim(), null).await()
            }
            withContext(NonCancellable) {
                allServers = MemoryDataProvider.getGson().fromJson<AllServers2>(decode, object : TypeToken<AllServers2>() {}.type)
            }

            // Any exception from the cache lookup, decode or parse is caught below, and the method
            // returns null instead.
            allServers
        } catch (e: Exception) {

            // 失败时返回 null
            null
        }
    }

    companion object {
        private var instance: LocationRepository? = null
        private var tag = LocationRepository::class.java.simpleName

        fun obtain(): LocationRepository {
            if (instance == null) {
                // Double-checked locking: the second null check inside synchronized stops two
                // threads that both passed the first check from each creating an instance.
                synchronized(LocationRepository::class.java) {
                    if (instance == null) {
                        instance = LocationRepository(Injection.koin.get(DataSource::class.java))
                    }
                }
            }
            return instance!!
        }
    }
}
