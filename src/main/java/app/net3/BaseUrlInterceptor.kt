/*
 * Redirects requests from the base url given at construction to whatever Constants.getBaseUrl()
 * returns now, keeping the request's own path below the base. The scheme, host and port come from
 * the current base. The old base path is cut from the request path, and the rest is appended to
 * the new base path.
 */
package app.net3

import android.net.Uri
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import app.network2.Constants
import carrier.config.ServerConfig

class BaseUrlInterceptor(private val url: String) : Interceptor {
    private val baseUri = Uri.parse(url)
    /**
     * Lazy, so ServerConfig is first read on the first request that gets past the host check.
     */
    private val logHosts by lazy { listOf(ServerConfig.getConfigUrl(), ServerConfig.getDefaultUrl()).map { Uri.parse(it).host } }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Only requests aimed at the host of the initial url are rewritten, and those aimed at the
        // log config and log hosts once the current base is set apart from it; others pass through.
        if (request.url.host != baseUri.host && (Constants.getBaseUrl() == url || request.url.host !in logHosts)) return chain.proceed(request)
        val newUri = Uri.parse(Constants.getBaseUrl())
        // A Uri port of -1 means none was given, so the default port of the scheme is used.
        val builder = request.url.newBuilder()
            .scheme(newUri.scheme ?: request.url.scheme)
            .host(newUri.host ?: request.url.host)
            .port(if (newUri.port != -1) newUri.port else HttpUrl.defaultPort(newUri.scheme ?: request.url.scheme))

        val pathA =  newUri.encodedPath
        val pathB = request.url.encodedPath
        // A root path "/" counts as no base path, so nothing is stripped.
        val pathBaseB = baseUri.encodedPath.let { if (it == "/") "" else it ?: "" }
        var newPathBase: String? = null
        if(pathA != null) {
            newPathBase = (pathA + pathB.replace(pathBaseB, "")).replace("//", "/")
        }
        logMe {
            "old initial url=${url} " +
                    "current base url=$newUri " +
                    "newPathBase=$pathA " +
                    "oldPath=$pathB " +
                    "oldPathBase=$pathBaseB " +
                    "newPathFinal=$newPathBase"
        }
        // A null or empty result leaves the request's original path in place.
        if (!newPathBase.isNullOrEmpty()) {
            builder.encodedPath(newPathBase)
        }
        return chain.proceed(request.newBuilder()
            .url(builder.build())
            .build()
        )
    }
}
