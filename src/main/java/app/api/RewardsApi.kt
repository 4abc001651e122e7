/*
 * Fetches the reward history and checks promo codes on the relative "rewards" and "promo" paths.
 * Both pass p, and both may return null.
 */
package app.api

import com.miderex.mangovpn.activities.model.RewardedRecord
import com.miderex.mangovpn.activities.model.RewardedResult
import retrofit2.http.GET
import retrofit2.http.Query

interface RewardsApi {
    @GET("rewards")
    suspend fun getRewards(@Query("p") p: String): RewardedRecord?

    @GET("promo")
    suspend fun verifyPromoCode(
        @Query("p") p: String,
        @Query("code") code: String,
        @Query("c") c: String,
    ): RewardedResult?
}
