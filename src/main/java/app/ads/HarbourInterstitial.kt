/*
 * Loads and shows one interstitial ad for a numbered slot, from a cached or freshly fetched
 * HarbourAdEntity. Loading starts in the constructor when the repository is initialised, or later
 * through startLoadAd, and runs safeLoadAds on an IO coroutine. safeLoadAds drops creatives whose
 * target package is installed, preloads each creative's logo and background images through Glide,
 * and picks a creative whose images are cached. It turns that creative into an OkInterstitialAd
 * and reports success or a failure code to the registered listeners. show passes the ad and its
 * click/close callbacks to HarbourInterstitialActivity, then writes the remaining creative queue
 * back through syncAdCache.
 */
package app.ads

import app.analysis.AdAnalytics
import app.analysis.AnalysisRepository as AnalysisManager
import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.ads.model.OkInterstitialAd
import com.miderex.mangovpn.ads.ui.HarbourInterstitialActivity
import com.miderex.mangovpn.datasource.db.entity.HarbourAdEntity
import com.bumptech.glide.Glide as GlideApp
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import repository.AppRepository
import repository.ConfigRepository
import kotlinx.coroutines.Dispatchers

class HarbourInterstitial(val slotIndex: Int) : Ad {

    private var adEntity: HarbourAdEntity? = null
    private var selectedCreative: HarbourAdEntity.AdCreative? = null
    private var placeName: String? = null
    private var isLoaded = false
    private var currentAd: OkInterstitialAd? = null
    /**
     * Holds a click/close listener for each built ad, keyed by the ad instance; the whole map is
     * passed to the activity on show.
     */
    private val adCallbacks = HashMap<OkInterstitialAd, Listener>()
    private var viewId: Int = -1
    private var listenerList: MutableList<Ad.AdListener2> = ArrayList()
    /**
     * Both channels have capacity 1 and carry one true/false preload result at a time.
     */
    private var preloadChannel: Channel<Boolean> = Channel(1)
    private var displayChannel: Channel<Boolean> = Channel(1)
    /**
     * Starts as true, so the ad counts as loading from construction, before the delayed coroutine
     * begins.
     */
    private var isLoading = true
    private var tag: String = ""
    private var priority: Int = 1
    /**
     * Set once show has run and never cleared in this class.
     */
    private var shown = AtomicBoolean(false)
    private var isEnabled = ConfigRepository.get().isConfigEnable()
    private val adRepository: HarbourAdRepository = HarbourAdRepository.get()

    init {
        AdLog.logger()
        if (HarbourAdRepository.isInitialed()) {
            startLoadAd()
        }
    }

    override fun addListener(listener: Ad.AdListener2?) {
        if (listener == null) {
            return
        }
        // Duplicates are ignored, so each listener receives each event once.
        if (!listenerList.contains(listener)) {
            listenerList.add(listener)
        }
    }

    override fun getSlot(): Int {
        return slotIndex
    }

    override fun getPriority(): Int {
        return priority
    }

    override fun removeListener(listener: Ad.AdListener2?) {
        if (listener == null) {
            return
        }
        listenerList.remove(listener)
    }

    override fun show(
        adContainer: ViewGroup?,
        viewId: Int,
        activity: Activity?,
        rewardListener: Ad.RewardListener?,
        isShowAlways: Boolean,
        isShowVideoRedirectTip: Boolean
    ) {
        // Kept for the click callback, which logs it with the slot.
        this.viewId = viewId
        val ad = currentAd
        if (ad != null) {
            HarbourInterstitialActivity.start(slotIndex, placeName ?: "", ad, adCallbacks)
            AnalysisManager.getInstance().logHarbourAdsShow(ad.cid, placeName, slotIndex, ad.crid)
        }
        // The cache sync and the onShown calls run on an IO thread after the activity start call
        // returns, and they happen even when no ad was loaded.
        GlobalScope.launch(Dispatchers.IO) {
            syncAdCache()
            shown.getAndSet(true)
            for (l in getListeners()) {
                l.onShown(this@HarbourInterstitial)
            }
        }
        // Clearing the ad means a second show without a new load opens nothing, and getAd returns
        // null.
        currentAd = null
    }

    override fun isEnabled(): Boolean {
        return isEnabled
    }

    override fun isLoaded(): Boolean {
        return isLoaded
    }

    override fun getAd(): Any? {
        return currentAd
    }

    override fun getTag(): String {
        return tag
    }

    override fun isShowing(): Boolean {
        return shown.get()
    }

    override fun isLoading(): Boolean {
        return isLoading
    }

    /**
     * Returns a copy, so callbacks can call removeListener while the list is being iterated.
     */
    fun getListeners(): List<Ad.AdListener2> {
        return listenerList.toList()
    }

    /**
     * Starts two independent Glide preloads, one for the logo and one for the background, each
     * with a 5 second timeout and full disk caching. The shared counters make sure exactly one
     * result is decided after both finish: true through onResourcesReady when both succeed, false
     * otherwise. For example, if the logo loads first (finished 1, ready 1, nothing sent) and the
     * background then fails (finished 2), false is sent. Returning true from each callback stops
     * Glide from passing the event on to the target.
     */
    fun preloadResource(channel: Channel<Boolean>, creative: HarbourAdEntity.AdCreative) {
        try {
            // finished counts every image result, ready counts only the successful ones
            var finished = 0
            var ready = 0
            GlideApp.with(AppApplication.getContext()!!).asDrawable().load(creative.logo).timeout(5000)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // A failure counts as finished, and if the other image is already done the
                        // whole preload fails.
                        if (++finished == 2) {
                            channel.trySend(false)
                        }
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        finished++
                        if (++ready == 2) {
                            onResourcesReady(channel, creative)
                        } else if (finished == 2) {
                            channel.trySend(false)
                        }
                        return true
                    }
                })
                .preload()
            GlideApp.with(AppApplication.getContext()!!).asDrawable().load(creative.bgurl).timeout(5000)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        if (++finished == 2) {
                            channel.trySend(false)
                        }
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        finished++
                        if (++ready == 2) {
                            onResourcesReady(channel, creative)
                        } else if (finished == 2) {
                            channel.trySend(false)
                        }
                        return true
                    }
                })
                .preload()
        } catch (e: Exception) {
            AdLog.logger()
        }
    }

    /**
     * Adds the creative's cid to loadCids and saves the entity before reporting true, so later
     * loads know this creative's images are in the cache.
     */
    private fun onResourcesReady(channel: Channel<Boolean>, creative: HarbourAdEntity.AdCreative) {
        GlobalScope.launch(Dispatchers.IO) {
            if (adEntity != null) {
                val entity = adEntity
                if (entity != null) {
                    creative.cid?.let { entity.loadCids?.add(it) }
                    adRepository.updateAd(slotIndex, entity)
                    channel.trySend(true)
                }
            } else {
                channel.trySend(true)
            }
        }
    }

    suspend fun safeLoadAds() {
        isLoading = true
        try {
            isLoaded = false
            adEntity = adRepository.getCachedAd(slotIndex)
            // the cached entity is reused while it still has queued creatives and has not expired
            if (adEntity?.cids?.peek() == null || adEntity?.upin!! < System.currentTimeMillis()) {
                adEntity = adRepository.loadAd(slotIndex)
                if (adEntity != null) {
                    // Collects the cids of creatives whose target package is not installed on the
                    // device.
                    val availableCids = adEntity!!.creative
                        ?.filter { !AppRepository.get().isAppInstalled(it.tpackage ?: "") }
                        ?.map { it.cid }
                    if (adEntity!!.cids == null) {
                        throw IllegalStateException("Harbour $slotIndex ad's cid queue missing")
                    }
                    // Keeps the queue's order but drops installed targets: a queue of 5, 7, 9 with
                    // 7's package installed becomes 5, 9.
                    adEntity!!.cids = ConcurrentLinkedQueue(
                        adEntity!!.cids?.filter { availableCids != null && availableCids.contains(it) }
                    )
                    AdLog.logger()
                    if (adEntity!!.cids?.isEmpty() == true) {
                        throw IllegalStateException("has been installed in all ad")
                    }
                    // Reset before the loop below, which fills it through onResourcesReady.
                    adEntity!!.loadCids = ArrayList()
                    val creatives = adEntity!!.creative
                    if (creatives != null) {
                        // The loop covers every creative in the entity, including ones filtered
                        // out of the queue.
                        for (creative in creatives) {
                            // Any leftover value is drained before the preload starts, so that
                            // receive() only sees the result for this creative. Each creative is
                            // preloaded in turn, one at a time.
                            preloadChannel.tryReceive()
                            preloadResource(preloadChannel, creative)
                            preloadChannel.receive()
                        }
                    }
                    // upin arrives in seconds and is stored as an expiry timestamp
                    adEntity!!.upin = adEntity!!.upin?.let { it * 1000 + System.currentTimeMillis() }
                    // Saved only after a fresh fetch; a reused cached entity is not saved again
                    // here.
                    adRepository.saveAd(slotIndex, adEntity!!)
                }
            }

            val entity = adEntity ?: throw IllegalStateException("Harbour $slotIndex ad's creative null error")
            // Looks for the creative matching the head of the queue; an empty queue gives -1.
            val creative = entity.creative?.firstOrNull { it.cid == (adEntity?.cids?.firstOrNull() ?: -1) }
            // The head creative's images are already cached, so it is chosen and taken off the
            // queue.
            if (adEntity!!.loadCids!!.contains(creative?.cid)) {
                if (creative != null) {
                    selectedCreative = creative
                    adEntity?.cids?.poll()
                }
            } else if (creative != null) {
                if (adEntity!!.loadCids?.isNotEmpty() == true) {
                    // fall back to the first queued creative whose resources are already loaded
                    val index = adEntity?.cids?.indexOfFirst { adEntity!!.loadCids!!.contains(it) }
                    if (index == null || index != -1) {
                        selectedCreative = adEntity?.creative?.firstOrNull {
                            it.cid == adEntity!!.cids?.elementAt(index!!)
                        }
                        adEntity?.cids?.remove(adEntity!!.cids?.elementAt(index!!))
                    }
                }
                displayChannel.tryReceive()
                preloadResource(displayChannel, creative)
                val ready = displayChannel.receive()
                if (selectedCreative == null && ready) {
                    selectedCreative = creative
                    adEntity?.cids?.poll()
                }
            }

            val creatives = adEntity?.creative
            // A missing creative list gives a null ad, which ends in the generic failure below.
            val ad = if (creatives == null) {
                null
            } else {
                if (selectedCreative == null) {
                    throw IllegalStateException("Harbour $slotIndex ad's resource can't be loaded")
                }
                OkInterstitialAd(selectedCreative!!)
            }
            currentAd = ad
            if (ad == null) {
                throw IllegalStateException("ad unit can not be null!")
            }
            // For creatives of ttype 1, the target package is checked again right before use. If
            // it is installed, the already removed creative is synced out of the cache and the
            // load fails.
            if (ad.ttype == 1 && AppRepository.get().isAppInstalled(currentAd?.tpackage ?: "")) {
                syncAdCache()
                currentAd = null
                throw IllegalStateException("has been installed")
            }
            // A new random place name for each load, passed to the activity and to the show
            // analytics.
            placeName = Random.nextLong(Long.MAX_VALUE).toString()
            adCallbacks[currentAd!!] = object : Listener {
                override fun onAdClicked() {
                    AdLog.logger()
                    AdAnalytics.logAdClick(viewId, slotIndex)
                }

                // Closing dismisses and unregisters every listener, so a caller must add its
                // listener again for the next ad.
                override fun onAdClose() {
                    AdLog.logger()
                    for (l in getListeners()) {
                        l.onDismiss()
                        l.onAdDismiss(this@HarbourInterstitial)
                        removeListener(l)
                    }
                }
            }
            isLoaded = true
            AdLog.logger()
            for (l in getListeners()) {
                l.onAdLoaded(this)
            }
        } catch (e: Exception) {
            isLoaded = false
            AdLog.logger()
            for (l in getListeners()) {
                when {
                    e.message?.contains("has been installed in all ad") == true -> l.onAdLoadFailed(3)
                    e.message?.contains("resource can't be loaded") == true -> l.onAdLoadFailed(6)
                    e.message?.contains("ad's creative null error") == true -> l.onAdLoadFailed(7)
                    else -> l.onAdLoadFailed(2)
                }
                l.onAdDismiss(this)
                removeListener(l)
            }
        }
        // Reset after either outcome, because the exceptions above are caught.
        isLoading = false
    }

    /**
     * Reads the config flag again on each load, then waits 50 to 149 ms before loading.
     */
    fun startLoadAd() {
        isEnabled = ConfigRepository.get().isConfigEnable()
        GlobalScope.launch(Dispatchers.IO) {
            delay(50 + Random.nextLong(100L))
            safeLoadAds()
        }
    }

    /**
     * Removes the cached entity once its queue is empty; otherwise it saves the queue with the
     * used creatives removed.
     */
    suspend fun syncAdCache() {
        if (adEntity?.cids?.peek() == null) {
            adRepository.deleteAd(slotIndex)
        } else {
            adRepository.updateAd(slotIndex, adEntity!!)
        }
    }

    override fun getType(): Int {
        return 2
    }

    /**
     * The callbacks HarbourInterstitialActivity receives through adCallbacks for the displayed ad.
     */
    interface Listener {
        fun onAdClicked()
        fun onAdClose()
    }

    companion object
}
