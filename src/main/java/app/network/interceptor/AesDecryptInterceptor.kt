/*
 * Decrypts responses from the configured base host: requests to any other host pass straight
 * through, while a response whose Content-Type header equals the custom encrypted type exactly has
 * its trimmed body run through the suspend decoder and replaced with the trimmed result as UTF-8
 * JSON. The decoder runs inside runBlocking, so the OkHttp calling thread blocks until decoding
 * finishes.
 */
package app.network.interceptor

import android.net.Uri
import device.DataStore
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.IOException

class AesDecryptInterceptor(private val decoder: suspend (str: String) -> String) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val baseUrl = Uri.parse(DataStore.config.baseUrl)
        if (baseUrl.host != request.url.host) {
            return chain.proceed(request)
        }

        var response = chain.proceed(request)

        if (response.header("Content-Type") == "application/lightsail-encrypted") {
            // bytes() reads the whole body and consumes it, so the response must be rebuilt with a
            // new body afterwards.
            val bodyByteArray: ByteArray? = response.body?.bytes()
            if (bodyByteArray != null) {
                var decryptedBody: String = ""
                runBlocking {
                    decryptedBody = decoder(String(bodyByteArray).trim())
                }

                val modifiedBody = decryptedBody.trim()

                response = response.newBuilder()
                    .body(modifiedBody.toResponseBody("application/json;charset=utf-8".toMediaTypeOrNull()))
                    .header("Content-Type", "application/json;charset=utf-8")
                    .build()
            }
        }

        return response
    }
}
