/*
 * Retrofit interface for a GET call that sends a block string and a t value to a URL given per
 * call.
 */
package api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface RequestService {
    @GET
    suspend fun submitBlock(
        @Url url: String,
        @Query("t") t: Long,
        @Query("block") block: String,
    ): Response<Unit>
}
