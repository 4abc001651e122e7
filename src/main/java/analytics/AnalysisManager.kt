/*
 * Forwards an ad show with its four ids to AnalysisRepository.logHarbourAdsShow, and instance
 * returns the object itself.
 */
package analytics

import app.analysis.AnalysisRepository

// The Harbour ad show row, under the name HarbourInterstitial uses
object AnalysisManager {
    val instance get() = this
    fun logAdSdkAdShow(cid: Int?, sid: String?, slot: Int?, crid: Int?) =
        AnalysisRepository.getInstance().logHarbourAdsShow(cid, sid, slot, crid)
}
