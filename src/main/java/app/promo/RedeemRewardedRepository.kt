/*
 * Fetches rewards and verifies promo codes through RewardsApi, retrying each request up to three
 * times within about ten seconds. Both requests send the same encoded device string, which
 * buildEncodedDeviceInfo makes from device and advertising properties. It serialises them to JSON,
 * XORs each byte, Base64-encodes the result and caches it for later calls. A lazily created
 * singleton, whose API comes from Injection, supplies the shared instance.
 */
package app.promo

import android.annotation.SuppressLint
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import app.api.RewardsApi
import app.data.Injection
import app.data.MemoryDataProvider
import app.location.LocationRepository
import app.network.LocationStore
import com.google.gson.reflect.TypeToken
import com.miderex.mangovpn.activities.model.RewardedRecord
import com.miderex.mangovpn.activities.model.RewardedResult
import java.net.UnknownHostException
import java.nio.charset.Charset
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class RedeemRewardedRepository(
    val api: RewardsApi
) {

    /**
     * Returns the first non-null record, or null when every attempt fails or returns null, or when
     * ten seconds have passed since the start.
     */
    suspend fun apiGetRewards(): RewardedRecord? {
        ShareRepository.getInstance()
        var rewards: RewardedRecord? = null
        var currentRetryCount = 1
        val startTime = System.currentTimeMillis()
        var time = System.currentTimeMillis()
        var exception: Exception? = null
        // The window is checked before sleeping, so a long delay can run past ten seconds. For
        // example, an UnknownHostException on attempt 1 waits 2000 ms before attempt 2 and 3000 ms
        // before attempt 3, while any other exception waits 1000 ms.
        while (currentRetryCount <= 3 && (time <= (startTime + 10 * 1000))) {//可以進行超時設定
            if (exception is UnknownHostException) {
                delay(1000L * currentRetryCount)
            } else if (exception is Exception) {
                delay(1000L)
            }
            try {
                // On timeout this throws TimeoutCancellationException, which is an Exception, so
                // the catch below counts it as a failed attempt rather than ending the loop.
                rewards = withTimeout(10L * 1000) {
                    api.getRewards(buildEncodedDeviceInfo())
                }

                if (rewards != null) {
                    return rewards
                }
            } catch (e: Exception) {
                RewardsRetryState(currentRetryCount, e)
                // Only this field decides the next loop's delay, and it keeps its last value even
                // if a later attempt returns null without throwing.
                exception = e
            }
            currentRetryCount++
            time = System.currentTimeMillis()
        }
        return rewards
    }

    //驗證實體優惠券
    suspend  fun apiVerifyPromoCode(promoCode:String): RewardedResult? {
        ShareRepository.getInstance()
        var rewards: RewardedResult? = null
        var currentRetryCount = 1
        val startTime = System.currentTimeMillis()
        var time = System.currentTimeMillis()
        var exception: Exception? = null
        while (currentRetryCount <= 3 && (time <= (startTime + 10 * 1000))) {//可以進行超時設定
            if (exception is UnknownHostException) {
                delay(1000L * currentRetryCount)
            } else if (exception is Exception) {
                delay(1000L)
            }
            try {
                rewards = withTimeout(10L * 1000) {
                    api.verifyPromoCode(buildEncodedDeviceInfo(),promoCode,"")
                }
                if (rewards != null) {
                    return rewards
                }
            } catch (e: Exception) {
                PromoRetryState(currentRetryCount, e)
                exception = e
            }
            currentRetryCount++
            time = System.currentTimeMillis()
        }
        return rewards
    }


    /**
     * Once set, this string is reused for the life of the instance, so later changes to the
     * advertising id or properties are not picked up.
     */
    private var cachedDeviceInfo: String? = null
    private fun buildEncodedDeviceInfo(): String {
        if (!TextUtils.isEmpty(cachedDeviceInfo)){
            return cachedDeviceInfo!!
        }
        val gs = MemoryDataProvider.gson
        val params = mapOf(
            "aid" to LocationStore.advertisingId,
            "rh" to Build.HARDWARE,
            "rbf" to LocationStore.getSystemProperty("ro.build.flavor"),
            "rpm" to Build.MODEL,
            "rpmf" to Build.MANUFACTURER,
            "rpb" to Build.BOARD,
            "rbp" to LocationStore.boardPlatform,
            "gvb" to LocationStore.getSystemProperty("gsm.version.baseband")
        )
        // The TypeToken gives Gson an explicit HashMap<String, Any> type for serialising the map.
        val type = object : TypeToken<HashMap<String, Any>>() {}.type
        val data = gs.toJson(params, type)

        //每個位元組與0x4C做XOR
        val bytes = data.toByteArray().map {
            (it.toInt().xor(0x4C)).toByte()
        }.toByteArray()

        // XOR with the same constant is its own inverse, so a receiver recovers the JSON by
        // Base64-decoding, after restoring padding, and XORing again.
        val rData = Base64.encode(bytes, 10)

        //移除Base64編碼尾端的=等號
        val encodeString = String(rData, Charset.forName("utf-8")).replace("=", "")

        class EncodedParams(val encoded: String)

        ShareRepository.getInstance()

        EncodedParams(encodeString)
        cachedDeviceInfo = encodeString
        return encodeString
    }

    class RewardsRetryState(val attempt: Int, val error: Exception)
    class PromoRetryState(val attempt: Int, val error: Exception)

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: RedeemRewardedRepository? = null
        fun getInstance(): RedeemRewardedRepository {
            if (instance == null) {
                // Double-checked creation: the second null check inside the lock stops two threads
                // that both passed the first check from each building an instance.
                synchronized(LocationRepository::class.java) {
                    if (instance == null) {
                        val api = Injection.resolve(RewardsApi::class.java)
                        instance = RedeemRewardedRepository(api)
                    }
                }
            }
            return instance!!
        }
        private var TAG = RedeemRewardedRepository::class.java.simpleName
    }
}
