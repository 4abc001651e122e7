/*
 * Adds a shared set of device and app parameters, encoded into one "pub" query parameter, to
 * requests sent to configured hosts. The map starts with build, locale and device values. A
 * coroutine on the main dispatcher then fills in the version code and follows transport changes
 * and the channel and user-id flows. Each change updates the map and sets a dirty flag, so
 * intercept rebuilds the encoded string only after a change and otherwise reuses the cached one.
 */
package app.network.interceptor

import android.os.Build
import android.util.Base64
import device.AppContext
import device.DeviceInfo
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import network.NetworkMonitor
import network.TransportListener
import okhttp3.Interceptor
import okhttp3.Response

class PublicParamInterceptor : Interceptor {
    /**
     * Numbers are written unquoted in the JSON and all other values quoted, so a value's type
     * decides how it is written.
     */
    private val params = hashMapOf<String, Any>().apply {
        put("u", "")
        put("v", 0) // version
        put("p", AppContext.instance.context().packageName) // packageName
        put("s", DeviceInfo.instance.networkOperator)
        put("c", Locale.getDefault().country) // country
        put("l", Locale.getDefault().toString()) // language
        put("o", Build.VERSION.SDK_INT) // sdk
        put("d", DeviceInfo.instance.screenSize) // screen
        put("b", Build.BRAND) // brand
        put("m", Build.MODEL) // model
        put("n", 100) // network
        put("f", "") // channel
    }

    /**
     * Starts true so the first matching request builds the string; writers only set it, and only
     * the builder clears it.
     */
    private val dirty = AtomicBoolean(true)

    private var encodedParams = ""

    init {
        // App 版本号
        GlobalScope.launch(
            Dispatchers.Main
        ) {
            val context = AppContext.instance.context()
            // A failed lookup gives 0, which the check below ignores, so "v" keeps its starting
            // value.
            val versionCode = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            } catch (e: Exception) {
                0
            }
            if (versionCode > 0 && params["v"] != versionCode) {
                params["v"] = versionCode
                dirty.getAndSet(true)
            }

            // 网络类型监听回调
            val transportListener = object : TransportListener {
                override fun onTransportChanged(transport: Int) {
                    // Skips repeated callbacks so an unchanged transport does not force a rebuild.
                    if (params["n"] == transport) {
                        // 网络类型相比上次没有变化, 直接跳过
                        return
                    }
                    params["n"] = transport
                    dirty.getAndSet(true)
                }
            }
            val networkMonitor = NetworkMonitor.instance.value as NetworkMonitor
            networkMonitor.addTransportListener(transportListener)

            // 渠道
            launch {
                AppContext.instance.config().paramFetcher?.installChannel?.collect { channel ->
                    if (!channel.isNullOrEmpty()) {
                        // Keeps at most 32 characters, e.g. a 40-character channel keeps its first
                        // 32; null or empty values are ignored.
                        val limitedChannel = if (channel.length > 32) { channel.substring(0, 32) } else channel
                        if (params["f"] != limitedChannel) {
                            params["f"] = limitedChannel // channel, length <= 32
                            dirty.getAndSet(true)
                        }
                    }
                }
            }

            launch {
                AppContext.instance.config().paramFetcher?.uUid?.collect { uId ->
                    if (uId != null && params["u"] != uId) {
                        params["u"] = uId // uId
                        dirty.getAndSet(true)
                    }
                }
            }

        }

    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (params.isEmpty()) {
            return chain.proceed(request).also { it.priorResponse?.body?.close() }
        }

        val hosts = AppContext.instance.config().pubParamHosts
        // Requests to any host not in pubParamHosts pass through unchanged.
        if (request.url.host !in hosts) {
            return chain.proceed(request).also { it.priorResponse?.body?.close() }
        }

        // 添加 数据
        val newUrlBuilder = request.url.newBuilder().encodedPath(request.url.encodedPath)
            .host(request.url.host)
        val job = GlobalScope.async(Dispatchers.IO) {
            // Only the caller that flips the flag rebuilds; others wait for it, then return the
            // cached string.
            synchronized(this@PublicParamInterceptor) {
            // The flag is cleared before building, so a change that lands mid-build sets it again
            // and the next request rebuilds.
            if (dirty.compareAndSet(true, false)) {
                val sb = StringBuilder()
                sb.append("{")
                val iterator = params.iterator()
                var index = 0
                while (iterator.hasNext()) {
                    // Produces text like {"v":12,"b":"brand"}; the key order follows the hash
                    // map's iteration, not the order of insertion.
                    val (key, value) = iterator.next()

                    sb.append("\"").append(key).append("\"").append(":")

                    if (value is Number) {
                        sb.append(value)
                    } else {
                        sb.append("\"").append(value).append("\"")
                    }
                    // A comma goes only between entries, so n entries give n-1 commas.
                    index++
                    if (index < params.size) {
                        sb.append(",")
                    }
                }
                sb.append("}")
                val data = sb.toString()

                // 数据加密
                run {
                    val bytes = data.toByteArray()
                    for ((i, byte) in bytes.withIndex()) {
                        // Each byte is XORed with the same constant and then URL-safe Base64
                        // encoded without line breaks. Trailing '=' padding is removed, so 4 bytes
                        // give six characters instead of eight.
                        bytes[i] = (0x4C xor byte.toInt()).toByte()
                    }
                    encodedParams = Base64.encode(bytes, Base64.NO_WRAP or Base64.URL_SAFE)
                        .toString(Charsets.UTF_8)
                        .replace("=", "")
                }
            }
            encodedParams
            }
        }

        // Blocks the calling thread until the IO job returns the string.
        val paramData = runBlocking {
            job.await()
        }

        if (!paramData.isNullOrEmpty()) {
            newUrlBuilder.addQueryParameter("pub", paramData)
        }

        // The method and body are kept; only the URL changes.
        val newRequest = request.newBuilder()
            .method(request.method, request.body)
            .url(newUrlBuilder.build())
            .build()
        return chain.proceed(newRequest)
    }

}
