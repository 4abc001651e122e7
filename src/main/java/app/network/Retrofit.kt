/*
 * Builds, once per process, the OkHttp client and Retrofit instance that the app's requests share,
 * and exposes ApiService through the Injection container. createHttpClient assembles a client with
 * a custom DNS resolver, four application interceptors, a logging network interceptor and the
 * ProtectedSocketFactory, and caches the result. instanceAsync wraps that client in a Retrofit
 * with Gson conversion and the ApiUrls base URL, working on the IO dispatcher. execute forwards a
 * URL to ApiService.fetch.
 */
package app.network

import app.common.NoLog
import app.data.Injection
import app.data.MemoryDataProvider
import app.net.ApiUrls
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object Retrofit {
    private var retrofit: retrofit2.Retrofit? = null
    private var cachedClient: OkHttpClient? = null
    /**
     * Resolved on the first read of apiService and reused afterwards. Kotlin's default lazy mode
     * is synchronized, so concurrent first readers get the same object.
     */
    private val serviceLazy: Lazy<ApiService> = lazy {
        Injection.instance.get(ApiService::class.java)
    }

    val apiService: ApiService
        get() = serviceLazy.value

    suspend fun execute(url: String): Response<ResponseBody> {
        return apiService.fetch(url)
    }

    /**
     * After the first build, every call returns the cached client instead of building a new one.
     */
    fun createHttpClient(): OkHttpClient {
        cachedClient?.let {
            return it
        }

        val client = OkHttpClient.Builder()
        val loggingInterceptor = HttpLoggingInterceptor(HttpLogListener())
        val paramsInterceptor = ParamsInterceptor()
        val headerInterceptor = HeaderInterceptor(
            Headers.headersOf(
                "User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.87 Safari/537.36"
            )
        )
        val commonInterceptor = CommonInterceptor()
        val baseUrlInterceptor = BaseUrlInterceptor(ApiUrls.instance.baseUrl)

        // Full request and response bodies are logged only when NoLog.isDebugging is true;
        // otherwise the logger receives nothing.
        loggingInterceptor.level = if (NoLog.isDebugging) {
            HttpLoggingInterceptor.Level.BODY
        } else {
            HttpLoggingInterceptor.Level.NONE
        }

        client.dns(DnsResolver())
        // OkHttp runs application interceptors in the order they are added, so the base URL
        // interceptor handles each request before the params, header and common interceptors do.
        client.addInterceptor(baseUrlInterceptor)
        client.addInterceptor(paramsInterceptor)
        client.addInterceptor(headerInterceptor)
        client.addInterceptor(commonInterceptor)
        // As a network interceptor, logging sees the request as it is finally sent, including the
        // headers added by the interceptors above.
        client.addNetworkInterceptor(loggingInterceptor)
        client.socketFactory(ProtectedSocketFactory.getInstance())

        val builtClient = client.build()
        this.cachedClient = builtClient

        return builtClient
    }

    /**
     * Each call starts a new coroutine on IO. The first caller to enter the lock builds the
     * Retrofit and stores it; later callers get the stored one, through either the outer null
     * check or the elvis inside the lock.
     */
    fun instanceAsync(): Deferred<retrofit2.Retrofit> = GlobalScope.async(Dispatchers.IO) {
        if (retrofit == null) {
            synchronized(app.network.Retrofit::class.java) {
                retrofit ?: retrofit2.Retrofit.Builder().apply {
                    client(createHttpClient())
                    addConverterFactory(GsonConverterFactory.create(MemoryDataProvider.gson))
                    baseUrl(ApiUrls.instance.baseUrl)
                }.build().also { retrofit = it }
            }
        }
        retrofit!!
    }

    /**
     * Wraps each OkHttp log line in a LogMessage object; nothing else is done with the message
     * here.
     */
    internal class HttpLogListener : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            LogMessage(message)
        }

        private inner class LogMessage(private val message: String)
    }
}
