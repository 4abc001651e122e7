/*
 * Resolves the channel for the listener, then resets the resolver's requested flag to false once
 * resolution returns.
 */
package app.attribution

import android.content.Context
import com.miderex.attribution.ChannelListener

suspend fun ChannelResolver.initChannel(context: Context, listener: ChannelListener) {
    resolveChannel(context, listener)
    requested.getAndSet(false)
}
