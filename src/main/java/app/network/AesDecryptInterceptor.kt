/*
 * Decrypts encrypted response bodies from the configured API host before the rest of the client
 * reads them. Requests to other hosts pass through untouched. For a response from the API host
 * whose Content-Type marks it as encrypted, the whole body is read, passed to
 * SyncAESEncrypt.decodeAsync, and swapped for the decoded text as a JSON body.
 */
package app.network

import android.net.Uri
import app.data.SyncAESEncrypt
import app.net.ApiUrls
import com.miderex.mangovpn.AppApplication
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class AesDecryptInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val upstreamUri = Uri.parse(ApiUrls.instance.baseUrl)
        // Compares only the host with the current ApiUrls base URL, so scheme, port and path play
        // no part in the match.
        if (upstreamUri.host != request.url.host) {
            return chain.proceed(request)
        }
        val response = chain.proceed(request)
        // The check is exact string equality, so a header value with extra parameters appended is
        // returned as is.
        return if (response.header("Content-Type") == "application/lightsail-encrypted") {
            // bytes() reads the body to the end, so the original response can no longer be
            // returned with a readable body after this point, except when there is no body at all.
            val bodyBytes = response.body?.bytes() ?: return response
            // runBlocking holds the OkHttp worker thread until the Deferred from decodeAsync
            // completes.
            val decrypt = runBlocking {
                val context = AppApplication.appContext
                SyncAESEncrypt.decodeAsync(
                    context,
                    String(bodyBytes).trim(),
                    null
                ).await()
            }

            // A null decode result becomes an empty JSON body, not an error.
            response.newBuilder()
                .body((decrypt?.trim() ?: "").toResponseBody("application/json;charset=utf-8".toMediaType()))
                .header("Content-Type", "application/json;charset=utf-8")
                .build()
        } else {
            response
        }
    }
}
