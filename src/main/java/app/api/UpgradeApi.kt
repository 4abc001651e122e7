/*
 * Fetches the upgrade information from the relative "upgrade" path.
 */
package app.api

import com.miderex.mangovpn.home.model.UpgradeInfo
import retrofit2.http.GET

interface UpgradeApi {
    @GET("upgrade")
    suspend fun getUpgradeInfo(): UpgradeInfo
}
