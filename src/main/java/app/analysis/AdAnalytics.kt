/*
 * Maps the many ad-event names the ad classes call onto a few BuryingPoint rows and Firebase
 * helpers. Show and click events pick their row from the current ad provider, not from the id
 * passed in. Any provider other than 3 logs an AdMob row, and provider 3 logs a Pangle row. Leave
 * events are logged as clicks, and logAdUnit records nothing.
 */
package app.analysis

import app.ads.AdsRepository
import com.miderex.mangovpn.location.model.UsageReport

/**
 * The ad events under the names the ad classes use; each goes to BuryingPoint (rows) or to the
 * Firebase event helpers.
 */
object AdAnalytics {
    /**
     * Returns the object itself, for callers that go through a tracker property.
     */
    val tracker get() = this

    // the provider the ads come from now (3 = Pangle), as NativeInterstitialActivity tells them apart
    private fun isAdmob(@Suppress("UNUSED_PARAMETER") id: String?) = AdsRepository.getAdProvider() != 3

    fun admobShow(id: String?) = BuryingPoint.admobShow(id)
    fun admobClick(id: String?) = BuryingPoint.admobClick(id)
    fun logShow(id: String?) = if (isAdmob(id)) BuryingPoint.admobShow(id) else BuryingPoint.pangleAdShow(id)
    fun logAdShow(id: String?) = logShow(id)
    fun reportAdShow(id: String?) = logShow(id)
    fun logClick(id: String?) = if (isAdmob(id)) BuryingPoint.admobClick(id) else BuryingPoint.pangleAdClick(id)
    fun logAdClick(id: String?) = logClick(id)
    fun reportAdClick(id: String?) = logClick(id)
    fun logAdLeave(id: String?) = logClick(id)
    /**
     * The int overloads all go to onAdsClick with the ad type and position rather than an id.
     */
    fun logAdClick(adType: Int, adPosition: Int) = BuryingPoint.onAdsClick(adType, adPosition)
    fun logLeave(adType: Int, adPosition: Int) = BuryingPoint.onAdsClick(adType, adPosition)
    fun logLeftApplication(adType: Int, adPosition: Int) = BuryingPoint.onAdsClick(adType, adPosition)
    fun logAdUnit(@Suppress("UNUSED_PARAMETER") unitId: String?) {}
    fun reportRating(usageReport: UsageReport, score: Int) = BuryingPoint.userRate(usageReport, score)
    fun logEvent(event: String) = firebaseLogClickEvent(event)
    fun setUuid(uuid: String) = BuryingPoint.onUUidReady(uuid)
    fun set_channel_type(type: Int) = BuryingPoint.uploadChannelInfo(type)
}
