/*
 * Adds a "pub" query parameter to requests sent to the app's own backend and gateway hosts; the
 * parameter carries an encoded map of device and app attributes. The map is built from
 * LocationStore and Build values. Observers registered in init update its transport ("n") and
 * channel ("f") entries and set the dirty flag. intercept blocks the calling OkHttp thread until
 * encodeParametersAsync finishes, and that method re-encodes only after a change; otherwise it
 * reuses encodedParams.
 */
package app.network

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import androidx.lifecycle.Observer
import app.analysis.AdAnalytics
import app.data.MemoryDataProvider
import app.net.BaseUrl
import app.net.NetworkRepository
import com.google.gson.reflect.TypeToken
import com.miderex.mangovpn.AppApplication
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean

class ParamsInterceptor : Interceptor {
    /**
     * Last encoded string, returned again while nothing in params has changed.
     */
    var encodedParams: String = ""
    /**
     * "n" starts at 100 and "f" at the cached host or an empty string; observers and intercept
     * overwrite both later.
     */
    val params = hashMapOf<String, Any>(
        "u" to LocationStore.deviceId,
        "v" to 3963,
        "p" to LocationStore.packageName,
        "s" to LocationStore.networkOperator,
        "c" to LocationStore.country,
        "l" to LocationStore.localeString,
        "o" to Build.VERSION.SDK_INT,
        "d" to LocationStore.screenInfo,
        "b" to Build.BRAND,
        "m" to Build.MODEL,
        "n" to 100,
        "f" to (MemoryDataProvider.cachedHost ?: "")
    )

    /**
     * Starts true so the first encode always runs. It is set on every change and cleared by
     * compareAndSet, so only one caller re-encodes per change.
     */
    private val dirty = AtomicBoolean(true)

    init {
        // observeForever has to be called on the main thread, hence the Main dispatcher; nothing
        // here ever removes these observers.
        GlobalScope.launch(Dispatchers.Main) {
            NetworkRepository.getInstance().transportLive.observeForever(object : Observer<Int> {
                override fun onChanged(t: Int) {
                    // A repeated transport value is skipped so it does not force a needless
                    // re-encode.
                    if (params["n"] == t) return
                    params["n"] = t
                    dirty.set(true)
                }
            })
            AppApplication.channelData()
                .observeForever(object : Observer<Bundle?> {
                    override fun onChanged(bundle: Bundle?) {
                        // A missing bundle or blank channel leaves "f" unchanged.
                        if (bundle == null || TextUtils.isEmpty(bundle.get("channel")?.toString()))
                            return
                        params["f"] = bundle.get("channel").toString()
                        dirty.set(true)

                        // A missing type reports 5; a non-numeric type makes toInt throw
                        // NumberFormatException.
                        AdAnalytics.set_channel_type(bundle.get("type")?.toString()?.toInt() ?: 5)
                    }

                })
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!params.isEmpty()) {
            val baseUrl = Uri.parse(BaseUrl.get())
            val logUrl = Uri.parse(BaseUrl.log())
            val feedbackUrl = Uri.parse(BaseUrl.feedback())
            // The three configured URLs are parsed again on every request, so a changed base URL
            // applies to the next call.
            if (baseUrl.host == request.url.host
                || logUrl.host == request.url.host
                || feedbackUrl.host == request.url.host
                || "gateway-a.example" == request.url.host
                || "gateway-b.example" == request.url.host
                || "gateway-c.example" == request.url.host
            ) {
                // A path containing /pa/v3/dist goes out without pub, even on a matching host.
                if (!request.url.encodedPath.contains("/pa/v3/dist")) {
                    // Setting scheme and host to their current values copies the URL unchanged;
                    // only pub is added afterwards.
                    val urlBuilder = request.url.newBuilder().scheme(request.url.scheme).host(request.url.host)
                    runBlocking {
                        val encodedPath = request.url.encodedPath
                        // On attribution and ad paths, an empty channel falls back to the cached
                        // host. For example, if "f" is "" and cachedHost is "h", then "f" becomes
                        // "h" and the encode below includes it.
                        if (params["f"] == ""
                            && (encodedPath.startsWith("/attr")
                                    || encodedPath.startsWith("/adclk")
                                    || encodedPath.startsWith("/addsp")
                                    || encodedPath.startsWith("/csjdsp")
                                    || encodedPath.startsWith("/csjclk"))) {
                            val host = MemoryDataProvider.cachedHost
                            if (!TextUtils.isEmpty(host)) {
                                params["f"] = host!!
                                dirty.set(true)
                            }
                        }

                        // runBlocking holds the OkHttp thread until this await returns, and the
                        // awaited string becomes the block's result.
                        encodeParametersAsync().await()

                    }.takeIf { !TextUtils.isEmpty(it) }?.apply {
                        // An empty encoding adds no pub parameter.
                        urlBuilder.addQueryParameter("pub", this)
                    }
                    // The method and body are carried over, so only the URL differs from the
                    // original request.
                    val newRequest = request.newBuilder()
                        .method(request.method, request.body)
                        .url(urlBuilder.build())
                        .build()
                    return chain.proceed(newRequest)
                } else {
                    return chain.proceed(request)
                }
            }
        }
        return chain.proceed(request)
    }

    fun encodeParametersAsync(): Deferred<String> {
        return GlobalScope.async(
            MemoryDataProvider.executorDispatcher
        ) {

            // Params as JSON, each byte XORed with 0x4c, then URL-safe Base64 without padding
            if (dirty.compareAndSet(true, false)) {
                // The TypeToken gives Gson the map's declared type, while each value is written
                // with its runtime JSON type; for example, "v" becomes a number.
                encodedParams = MemoryDataProvider.gson.toJson(params, object : TypeToken<HashMap<String, Any>>() {}.type)
                    .toByteArray()
                    .map {
                        (it.toInt() xor 0x4c).toByte()
                    }
                    .toByteArray()
                    .let {
                        Base64.encode(it, Base64.NO_WRAP or Base64.URL_SAFE)
                    }
                    .toString(Charset.forName("utf-8"))
                    .replace("=", "")
            }
            // With no change since the last encode, the cached string is returned without
            // re-encoding.
            return@async encodedParams
        }
    }

}
