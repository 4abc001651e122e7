/*
 * Builds one shared Retrofit on the first read of retrofit.value, from AppContext.config, so that
 * config must be ready by then. Every request passes the public-parameter interceptor, and
 * responses then go through decryption by Coder. Converter factories are added in the order the
 * config lists them.
 */
package service

import app.network.interceptor.AesDecryptInterceptor
import app.network.interceptor.PublicParamInterceptor
import com.miderex.sdk.Coder
import device.AppContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/**
 * The network library's Retrofit, built on first use from AppContext.config.
 */
object ServiceHolder {
    val retrofit: Lazy<Retrofit> = lazy {
        val config = AppContext.config
        val client = OkHttpClient.Builder()
            .addInterceptor(PublicParamInterceptor())
            .addInterceptor(AesDecryptInterceptor { Coder.decodeAsync(AppContext.context, it, null).await() ?: "" })
        // Body logging runs as a network interceptor, so it sees the requests after the
        // application interceptors above have changed them.
        if (config.okHttpLogging) {
            client.addNetworkInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
        }
        Retrofit.Builder()
            .client(client.build())
            .baseUrl(config.baseUrl)
            .apply { config.converterFactories.forEach { addConverterFactory(it) } }
            .build()
    }
}
