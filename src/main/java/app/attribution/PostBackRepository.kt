/*
 * Looks up a click id for an advertising id through a Retrofit service built from ChannelManager's
 * default Retrofit. It sends the id and the package name. One shared instance is created lazily in
 * serviceLazy.
 */
package app.attribution

import android.content.Context
import com.miderex.attribution.ChannelManager
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Asks a click-id postback service for the click id of an advertising id. */
class PostBackRepository {

    companion object {
        val serviceLazy by lazy { PostBackRepository() }
    }

    suspend fun fetchClickId(context: Context, url: String, gaid: String): String? {
        // The hosts ChannelManager names are not asked: the path goes to the backend that the
        // "sdk.base.url" setting names, and without that setting there is no postback.
        val base = System.getProperty("sdk.base.url") ?: return null
        // Any exception gives null, including a url that toHttpUrl cannot parse and a failed
        // request.
        return try {
            val retrofit = ChannelManager.getDefaultRetrofit(context) ?: return null
            // A trailing slash is trimmed from the base, and the encoded path of url, which starts
            // with a slash, is appended. The host of url is therefore dropped and only its path is
            // kept.
            val endpoint = base.trimEnd('/') + url.toHttpUrl().encodedPath
            retrofit.create(ClickIdService::class.java)
                .fetchClickId(endpoint, gaid, context.packageName)?.clickId
        } catch (e: Exception) {
            null
        }
    }
}
