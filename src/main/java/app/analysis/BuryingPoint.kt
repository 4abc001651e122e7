/*
 * Forwards analytics events for ads, upgrades, quick launches, channels and ratings to analytics
 * repositories without blocking the caller. Each public method launches a coroutine on this
 * object's scope and passes its arguments, sometimes with defaults filled in, to
 * AnalysisRepository or FirebaseRepository. No mutable state is held here, so the methods can be
 * called in any order.
 */
package app.analysis

import app.data.MemoryDataProvider
import app.firebase.FirebaseRepository
import com.miderex.mangovpn.home.model.AppInfo
import com.miderex.mangovpn.home.model.UpgradeInfo
import com.miderex.mangovpn.location.model.UsageReport
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.NonCancellable

/**
 * Analytics events for ads, upgrades, channels and user ratings.
 * Each call reports its event from a coroutine launched on this scope.
 */
object BuryingPoint : CoroutineScope {

    /**
     * With NonCancellable as the parent job, launched reports are not cancelled through this
     * scope.
     */
    override val coroutineContext: CoroutineContext
        get() = MemoryDataProvider.executorDispatcher + NonCancellable
    private const val TAG = "BuryingPoint"

    fun admobClick(value: String?) {
        launch {
            tracker.logAdmobClick(value)
        }
    }

    fun admobShow(value: String?) {
        launch {
            tracker.logAdmobShow(value)
        }
    }

    /**
     * Calls getInstance on every access rather than caching a reference.
     */
    private val tracker: AnalysisRepository
        get() = AnalysisRepository.getInstance()

    fun logCount(source: String) {
        launch {
            tracker.logSourceName(source)
        }
    }

    fun onAdsClick(adType: Int, adPosition: Int) {
        launch {
            firebaseLogAdsClick(adPosition, adType)

            // Set only after the click event call has returned inside the same coroutine.
            FirebaseRepository.getInstance().setUserProperty("has_clicked_ad", "1")
        }
    }

    fun onUUidReady(uuid: String) {
        launch {
            FirebaseRepository.getInstance().logEvent(uuid)
        }
    }

    fun pangleAdClick(value: String?) {
        launch {
            tracker.logPangleAdClick(value)
        }
    }

    fun pangleAdShow(value: String?) {
        launch {
            tracker.logPangleAdShow(value)
        }
    }

    fun quickLaunch(appInfo: AppInfo, reset: Boolean, rebootProxy: Boolean) {
        launch {
            // Missing names become "unknown"; the proxy flag is true only when notUsingProxy is
            // exactly false, so null counts as false.
            tracker.logQuickLaunch(
                appInfo.name ?: "unknown",
                appInfo.packageName ?: "unknown",
                appInfo.notUsingProxy == false,
                reset,
                rebootProxy
            )
        }
    }

    fun upgrade(upgrade: UpgradeInfo?, source: Int, cancel: Boolean) {
        launch {
            // A null upgrade sends the fixed fallback version code with forced false; the last
            // argument is the inverse of cancel.
            tracker.logUpgrade(upgrade?.versionCode ?: 3963, source, upgrade?.forced() == true, !cancel)
        }
    }

    fun uploadChannelInfo(channelId: Int) {
        launch {
            tracker.logChannel(channelId)
        }
    }

    fun uploadKochavaChannelInfo(kochava: String, subChannel: String, cityId: Long) {
        launch {
            // Waits one second inside the coroutine, so the caller still returns at once.
            delay(1000)
            tracker.logKochavaChannel(kochava, subChannel, cityId)
        }
    }

    fun userRate(usageReport: UsageReport, score: Int) {
        launch {
            tracker.logUserRate(usageReport.cityId, usageReport.vpsId, usageReport.port, usageReport.duration, score)
            // Only a score of exactly 5 counts as good, so 4 logs "usage_rating_bad"; logCount
            // launches its own coroutine.
            logCount( if (score == 5) "usage_rating_good" else "usage_rating_bad")
        }
    }
}
