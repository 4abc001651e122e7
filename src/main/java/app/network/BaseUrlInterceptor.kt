/*
 * Redirects requests aimed at the placeholder host given to the constructor to whatever ApiUrls
 * currently holds as its base URL, so the target can change at runtime without rebuilding the
 * client. Scheme, host and port come from the current base URL. The path is rebuilt by stripping
 * the placeholder's path and prefixing the new base path. Requests to any other host are passed on
 * unchanged.
 */
package app.network

import android.net.Uri
import android.text.TextUtils
import app.net.ApiUrls
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class BaseUrlInterceptor(url: String) : Interceptor {
    private val baseUri: Uri = Uri.parse(url)
    private val baseUrlString: String = url

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val base = originalRequest.url.host
        if (base != baseUri.host) {
            return chain.proceed(originalRequest)
        }
        val newUri = Uri.parse(ApiUrls.instance.baseUrl)
        val toBuilder = originalRequest.url.newBuilder()
        toBuilder.scheme(newUri.scheme ?: originalRequest.url.scheme)
        toBuilder.host(newUri.host ?: originalRequest.url.host)
        // An absent port in the new base URL is reported as -1, so the scheme's default port is
        // set. For example, an https base with no port gives 443.
        toBuilder.port(if (newUri.port != -1) newUri.port else HttpUrl.defaultPort(newUri.scheme ?: originalRequest.url.scheme))

        val basePath = newUri.encodedPath
        val originalPath = originalRequest.url.encodedPath
        // A root path of "/" is treated as empty, so nothing is stripped from request paths in
        // that case.
        val oldPath = if (baseUri.encodedPath == "/") "" else baseUri.encodedPath ?: ""

        // Example: the placeholder path is "/api/", the request path is "/api/v1/list" and the new
        // base path is "/srv/". The replace step leaves "v1/list", and the result is
        // "/srv/v1/list". replace removes every occurrence of oldPath, not only a leading one.
        RewriteParams(
            basePath,
            originalPath,
            oldPath,
            basePath?.let {
                (it + originalPath.replace(oldPath, "")).replace("//", "/")
            },
            this,
            newUri,
            originalRequest
        ).apply {
            // newPath is null when the new base URL has no encoded path. When it is null or empty,
            // the request keeps its original path.
            if (!TextUtils.isEmpty(newPath)) {
                toBuilder.encodedPath(newPath!!)
            }
        }
        return chain.proceed(
            originalRequest.newBuilder()
                .url(toBuilder.build())
                .build()
        )
    }

    /**
     * Bundles the intermediate values of one rewrite. intercept reads only newPath from it.
     */
    class RewriteParams(
        val encodedPath: String?,
        val requestPath: String,
        val oldPath: String,
        val newPath: String?,
        val interceptor: BaseUrlInterceptor,
        val uri: Uri,
        request: Request
    )
}
