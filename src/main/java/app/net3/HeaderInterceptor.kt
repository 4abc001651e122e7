/*
 * Replaces all headers of each outgoing request with the fixed Headers given at construction. Any
 * headers the request already had are dropped, not merged.
 */
package app.net3

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response

internal class HeaderInterceptor(private val headers: Headers) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().run {
            newBuilder()
                .headers(this@HeaderInterceptor.headers)
                .build()
        }
        return chain.proceed(request)
    }
}
