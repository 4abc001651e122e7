/*
 * Sends every request with exactly the header set given at construction.
 */
package app.network

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val headers: Headers) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // headers() replaces all of the request's existing headers instead of adding to them.
        val build = originalRequest.newBuilder()
            .headers(headers)
            .build()
        return chain.proceed(build)
    }
}
