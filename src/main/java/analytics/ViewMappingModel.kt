/*
 * setSuccess records an ad click by passing the view id and slot to BuryingPoint.onAdsClick.
 */
package analytics

import app.analysis.BuryingPoint

// A Harbour ad click (view id and slot), under the name HarbourInterstitial uses
object ViewMappingModel {
    fun setSuccess(viewId: Int, slot: Int) = BuryingPoint.onAdsClick(viewId, slot)
}
