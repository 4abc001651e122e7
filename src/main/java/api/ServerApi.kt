/*
 * Declares two Retrofit GET calls for the same server list. Each takes the whole url at call time,
 * so neither depends on the Retrofit base url.
 */
package api

import com.miderex.sdk.connection.model.AllServers2
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The server list: `<ServerConfig.getServerUrl()>?pkg=&kv=` from the API host (the answer comes
 * encrypted), or a plain `http://<interface server>:800/<prefix>.json`.
 */
interface ServerApi {
    /**
     * Retrofit appends pkg and kv as query parameters to the url it is given.
     */
    @GET
    suspend fun getAllServers(
        @Url url: String,
        @Query("pkg") packageName: String,
        @Query("kv") keyVersion: String,
    ): AllServers2

    /**
     * The url is used exactly as given, with no query added.
     */
    @GET
    suspend fun getAllServers(@Url url: String): AllServers2
}
