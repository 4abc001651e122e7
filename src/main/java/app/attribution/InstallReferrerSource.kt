/*
 * Reads the Play install referrer and reduces it to a source and campaign pair.
 * fetchInstallReferrer opens a capacity-one channel, starts a client connection with an
 * InstallReferrerCallback, and suspends on receive. readInstallReferrer takes a response code with
 * the client and that channel, and sends exactly one value per call: null for a non-OK response or
 * an uninformative source, otherwise the pair. Along the way it stores a normalized utm string
 * through setInstallReferrer.
 */
package app.attribution

import android.content.Context
import android.text.TextUtils
import com.android.installreferrer.api.InstallReferrerClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

class InstallReferrerSource {
    
    suspend fun readInstallReferrer(
        responseCode: Int,
        client: InstallReferrerClient,
        channel: Channel<Pair<String, String?>?>
    ) {
        // Any response other than OK sends null, so the waiting receiver resumes with no referrer.
        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
            channel.trySend(null)
            return
        }
        
        // The referrer query runs on Dispatchers.IO so the calling thread does not wait on it.
        val referrer: String? = withContext(Dispatchers.IO) { client.installReferrer.installReferrer }
        var source: String? = null
        var campaign: String? = null
        
        if (!TextUtils.isEmpty(referrer)) {
            // Referrer is "key=value" pairs joined by '&'; pairs with an empty key or value are skipped
            val params = HashMap<String, String>()
            if (referrer != null) {
                for (pair in referrer.split("&")) {
                    val parts = pair.split("=")
                    // A pair with more than one '=', such as "x=a=b", splits into three parts and
                    // is also skipped.
                    if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                        params[parts[0]] = parts[1]
                    }
                }
            }
            // Missing keys become "unknown"; for example, "utm_source=abc" is stored as
            // "utm_source=abc&utm_medium=unknown&utm_campaign=unknown".
            val utmSource = params["utm_source"] ?: "unknown"
            val utmMedium = params["utm_medium"] ?: "unknown"
            val utmCampaign = params["utm_campaign"] ?: "unknown"
            val installReferrer = "utm_source=$utmSource&utm_medium=$utmMedium&utm_campaign=$utmCampaign"
            setInstallReferrer(installReferrer)
            
            source = params["utm_source"]
            campaign = params["utm_campaign"]
        }
        
        // Null, "google-play", and case-insensitive "direct", "not set" or "not%20set" all send
        // null; the campaign may still be null in a sent pair.
        if (source != null && source != "google-play" && !source.equals("direct", true) && !source.equals("not set", true) && !source.equals("not%20set", true)) {
            // With a capacity-one channel and a single send, trySend does not drop this value.
            channel.trySend(Pair(source, campaign))
        } else {
            channel.trySend(null)
        }
        
        // Closing errors are ignored, since the result has already been sent.
        try { client.endConnection() } catch (e: Exception) {}
    }
    
    suspend fun fetchInstallReferrer(context: Context): Pair<String, String?>? {
        val channel = Channel<Pair<String, String?>?>(1)
        
        return try {
            val client = InstallReferrerClient.newBuilder(context).build()
            client?.startConnection(InstallReferrerCallback(this, client, channel))
            // Suspends until one value is placed in the channel.
            channel.receive()
        } catch (e: NoClassDefFoundError) {
            null
        } catch (e: SecurityException) {
            null
        }
    }

    companion object {
        /**
         * The shared instance is created on first access.
         */
        val instance by lazy { InstallReferrerSource() }
    }
}
