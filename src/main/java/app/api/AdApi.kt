/*
 * Fetches one ad of a given type from the relative "ad" path, and the body may be null.
 */
package app.api

import com.miderex.mangovpn.datasource.db.entity.HarbourAdEntity
import retrofit2.http.GET
import retrofit2.http.Query

interface AdApi {
    @GET("ad")
    suspend fun getAd(@Query("type") type: Int): HarbourAdEntity?
}
