/*
 * Swaps encrypted responses from the current API host for decoded JSON. A response is handled only
 * when its Content-Type matches the encrypted type exactly and it has a body. The body is read
 * whole and passed to Coder.decodeAsync, and the calling thread blocks until that finishes. Other
 * responses pass on unchanged.
 */
package app.net3

import android.net.Uri
import com.miderex.sdk.Coder
import carrier.config.deviceStore
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import kotlinx.coroutines.runBlocking
import app.network2.Constants

class AesDecryptInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        val baseUri = Uri.parse(Constants.getBaseUrl())
        // only responses from the API host are decrypted
        if (baseUri.host != request.url.host) return chain.proceed(request)
        val response = chain.proceed(request)
        if("application/lightsail-encrypted" == response.header("Content-Type") && response.body != null) {
            // bytes() uses up the original body, so the response must be rebuilt with a new body
            // below.
            val responseBody = response.body!!.bytes()
            var decryptedContent = ""
            runBlocking {
                // A null decode result becomes an empty string, so the caller gets an empty JSON
                // body rather than an error.
                decryptedContent = Coder.decodeAsync(deviceStore.context, String(responseBody).trim(), null).await() ?: ""
                logMe {
                    "before=${String(responseBody)} \n" +
                            "decode after is ${decryptedContent}"
                }
            }
            return response.newBuilder().body(
                ResponseBody.create(
                    "application/json;charset=utf-8".toMediaType(),
                    decryptedContent.trim()
                )
            ).header("Content-Type", "application/json;charset=utf-8").build()
        }
        return response
    }
}
