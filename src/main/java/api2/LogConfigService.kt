/*
 * Declares Retrofit suspend calls that take a full URL: one fetches a LogConfig, and one sends a
 * time-stamped log block.
 */
package api2

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url
import com.miderex.sdk.analysis.model.LogConfig
import retrofit2.Response

interface LogConfigService {
    @GET
    suspend fun getLogConfig(@Url id: String): LogConfig

    @GET
    suspend fun sendLog(@Url id: String, @Query("t") time: Long, @Query("block") block: String): Response<Unit>
}
