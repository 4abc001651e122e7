/*
 * Builds one Retrofit and one OkHttpClient lazily and hands back the same ones on later calls.
 * createRetrofit wraps the client from createClient. That client chains the base-URL, auth, header
 * and AES interceptors and routes every connection through ProtectedSocketFactory's sockets.
 */
package app.net3

import app.location2.Injection
import app.location2.SettingsStore
import app.network2.Constants
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object RetrofitProvider {
    private val apiService: VpnManager2 by lazy { Injection.get(VpnManager2::class.java) }
    private var client: OkHttpClient? = null

    var retrofit: Retrofit? = null

    private fun createClient(): OkHttpClient {
        // The cached client is returned as is, so the interceptors and socket factory are
        // configured only once.
        if (null != client) return client!!
        val authInterceptor = AuthInterceptor()
        val headers = Headers.headersOf(
            "User-Agent",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.87 Safari/537.36"
        )

        // Application interceptors run in the order added on the request and in reverse order on
        // the response, so AesDecryptInterceptor sees the response before the other three.
        val builder = OkHttpClient.Builder()
        .addNetworkInterceptor(HttpLoggingInterceptor())
        .addInterceptor(BaseUrlInterceptor(Constants.baseUrl))
        .addInterceptor(authInterceptor)
        .addInterceptor(HeaderInterceptor(headers))
        .addInterceptor(AesDecryptInterceptor())

        builder.socketFactory(ProtectedSocketFactory.getInstance())
        client = builder.build()

        return client!!
    }

    suspend fun createRetrofit(): Retrofit {
        // Null is checked outside and inside the lock, so racing first calls build one Retrofit;
        // Constants.baseUrl is read only at that build.
        if (retrofit == null)
            synchronized(Retrofit::class.java) {
                if (retrofit == null) {
                    retrofit = Retrofit.Builder()
                        .client(createClient())
                        .addConverterFactory(
                            GsonConverterFactory.create(
                                SettingsStore.gson
                            )
                        )
                        .baseUrl(Constants.baseUrl)
                        .build()
                }
            }
        return retrofit!!
    }
}
