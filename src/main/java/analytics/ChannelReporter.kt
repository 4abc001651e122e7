/*
 * Passes channel, sub-channel and time unchanged to BuryingPoint.uploadKochavaChannelInfo.
 */
package analytics

import app.analysis.BuryingPoint

// The Kochava attribution row, under the name AppApplication uses
object ChannelReporter {
    fun setUserAttributes(channel: String, subChannel: String, time: Long) =
        BuryingPoint.uploadKochavaChannelInfo(channel, subChannel, time)
}
