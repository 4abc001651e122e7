/*
 * Retrofit call: a GET to invitation with the share data as query p, returning the raw Response.
 */
package app.promo.api

import com.miderex.mangovpn.slider.model.InvitationInfo
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface InvitationApi {
    @GET("invitation")
    suspend fun getUserInvitationInfo(@Query("p") shareData: String): Response<InvitationInfo>
}
