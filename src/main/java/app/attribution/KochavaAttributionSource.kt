/*
 * Wraps the Kochava tracker. awaitKochavaAttribution configures it with an attribution listener
 * bound to the given channel and suspends until one value arrives. configureTracker only sets the
 * app GUID and log level. Both take the log level from AttributionContext and catch a missing
 * Kochava class.
 */
package app.attribution

import android.content.Context
import com.kochava.base.Tracker
import kotlinx.coroutines.channels.Channel

class KochavaAttributionSource {

    companion object {
        val instance by lazy { KochavaAttributionSource() }
    }
    
    suspend fun awaitKochavaAttribution(context: Context, appGuid: String, channel: Channel<Pair<String, String>?>): Pair<String?, String?>? {
        return try {
            val configuration = Tracker.Configuration(context).setAppGuid(appGuid).setLogLevel(AttributionContext.instance.kochavaLogLevel).setAttributionUpdateListener(KochavaAttributionListener(this, channel))
            Tracker.configure(configuration)
            channel.receive()
        } catch (e: NoClassDefFoundError) {
            // A missing tracker class returns Pair(null, null) rather than null.
            Pair(null, null)
        }
    }
    
    fun configureTracker(context: Context, kochavaID: String) {
        try {
            Tracker.configure(Tracker.Configuration(context).setLogLevel(AttributionContext.instance.kochavaLogLevel).setAppGuid(kochavaID))
        } catch (e: NoClassDefFoundError) {
            return
        }
    }
}
