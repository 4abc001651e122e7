package app.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * Retrofit interface for fetching an arbitrary absolute URL supplied at call time. It returns the
 * raw body together with its status for the caller to inspect.
 */
interface ResponseApi {
    @GET
    suspend fun fetch(
        @Url url: String
    ): Response<ResponseBody>
}
