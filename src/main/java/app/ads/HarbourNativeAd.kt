/*
 * Loads one native ad for a slot from HarbourAdRepository and renders it into a caller's
 * container. Construction starts an IO coroutine that runs safeLoadAds: it reads the stored
 * entity, refetches and preloads creative images when the cids queue is empty or upin has passed,
 * then picks a preloaded creative from the queue and wraps it in an OkNativeAd. Listeners get
 * onLoaded or onLoadFailed, then onShown after show, and onDismiss and onFinish when the shown
 * view detaches. syncAdEntity writes the consumed queue back, or deletes the record once the queue
 * is empty.
 */
package app.ads

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.View.OnAttachStateChangeListener
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.ads.model.OkNativeAd
import com.miderex.mangovpn.datasource.db.entity.HarbourAdEntity
import app.network.LocationStore
import app.home.MangoRepository
import repository.AppRepository as InstalledAppsRepository
import com.miderex.mangovpn.app.data.CityAndServersVo2Provider
import app.analysis.AnalysisRepository
import app.ads2.AdViewRenderer
import com.bumptech.glide.Glide as GlideApp
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.miderex.mangovpn.AppApplication
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * slotId is the key passed to every repository call and every analytics report made by this
 * instance.
 */
class HarbourNativeAd(val slotId: Int): Ad {
    /**
     * Working record for the slot; safeLoadAds replaces it and consumes its cids queue, and
     * syncAdEntity persists it.
     */
    private var adEntity: HarbourAdEntity? = null
    /**
     * Creative chosen by safeLoadAds; if it is still null when creatives exist, the load fails
     * with code 6.
     */
    private var selectedCreative: HarbourAdEntity.AdCreative? = null
    /**
     * Random id that is set only when a load succeeds and is sent with every show and click report
     * for that ad.
     */
    private var sessionId: String? = null

    override fun getSlot(): Int{
        return slotId
    }

    override fun getType(): Int{
        // The same literal 2 is passed to AdViewRenderer.getLayoutRes when show inflates the
        // layout.
        return 2
    }

    fun getLoadState(): Int{
        return loadState
    }

    override fun isPremium(): Boolean{
        // useCityName is re-read from the repository's isConnected flag each time loading starts.
        return useCityName
    }

    override fun isLoaded(): Boolean{
        return loaded
    }

    override fun getAd(): Any? {
        // Null before a load succeeds and again after show, because show clears nativeAd.
        return nativeAd
    }

    override fun getLocation(): String {
        return resolveCityName()
    }

    fun isIdle(): Boolean {
        // True while safeLoadAds runs, and false once any load attempt has finished, whether it
        // succeeded or failed.
        return idle
    }

    /**
     * bindAdView adds this to the inflated ad view. Detaching that view, for example when the
     * close button or a later show empties the container, ends the ad for every listener.
     */
    private val attachListener = object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {
            }

            override fun onViewDetachedFromWindow(v: View?) {
                AdsRepository.logger()
                // Iterates a copy because removeListener below changes listeners inside the loop,
                // which would make iterating the original list throw
                // ConcurrentModificationException.
                val copy = ArrayList(listeners)
                copy.forEach {
                    it.onDismiss()
                    it.onFinish(this@HarbourNativeAd)
                    removeListener(it)
                }
                // Unregisters itself so the finished view no longer holds a reference to this ad.
                v?.removeOnAttachStateChangeListener(this)
            }
        }

    /**
     * Every notification iterates a snapshot, so listeners may remove themselves while being
     * called.
     */
    private val listeners = ArrayList<Ad.AdListener2>()

    override fun addListener(listener: Ad.AdListener2?) {
        // Null listeners are ignored, and adding the same listener twice keeps one entry.
        listener ?: return
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeListener(listener: Ad.AdListener2?) {
        listener ?: return
        listeners.remove(listener)
    }

    /**
     * Capacity-one channels that carry preload results: showChannel for the bulk preload after a
     * refetch, loadChannel for the single head-creative preload.
     */
    private val showChannel = Channel<Boolean>(1)
    private val loadChannel = Channel<Boolean>(1)

    private var nativeAd: OkNativeAd? = null
    private var loaded: Boolean = false
    private var loadState: Int = 1
    /**
     * Set by show's background coroutine after the entity is synced; nothing here resets it.
     */
    private val shownFlag = AtomicBoolean(false)
    private var idle: Boolean = true
    /**
     * Chooses, in resolveCityName, between the selected city's abbreviation and the country code.
     */
    private var useCityName: Boolean = MangoRepository.getInstance().isConnected

    // HarbourAdRepository 实例
    private val repository = HarbourAdRepository.getInstance()

    init {
        AdsRepository.logger()
        // If the repository is not initialized yet, no load starts and the instance stays not
        // loaded.
        if (HarbourAdRepository.isInitialized()) {
            startLoadAd()
        }
    }

    override fun isShowing(): Boolean {
        return shownFlag.get()
    }

    override fun show(
        container: ViewGroup?,
        layoutId: Int,
        activity: Activity?,
        listener: Ad.RewardListener?,
        rtl: Boolean,
        darkMode: Boolean
    ) {
        // A missing container throws before any state changes.
        container ?: throw IllegalStateException("can not use native ad without parent view and scene")
        // With no loaded ad nothing is inflated, but the coroutine below still syncs the entity
        // and reports onShown.
        val ad = nativeAd
        if (ad != null) {
            val layoutResId = AdViewRenderer.getLayoutRes(layoutId, 2, false)
            val adView = LayoutInflater.from(container.context).inflate(layoutResId, container, false)

            bindAdView(container, adView, ad, layoutId)
            // One show event is reported per call, using the session id from the load that
            // produced this ad.
            AnalysisRepository.getInstance().logHarbourAdsShow(ad.cid, sessionId, slotId, ad.crid)
        }

        // Runs on IO because syncAdEntity writes to the repository, so listeners receive onShown
        // on a background thread.
        GlobalScope.launch(Dispatchers.IO) {
            syncAdEntity()
            shownFlag.getAndSet(true)
            copyListeners().forEach {
                it.onShown(this@HarbourNativeAd)
            }
        }
        // Clearing nativeAd makes a loaded ad displayable once; a second show without a reload
        // inflates nothing.
        nativeAd = null
    }

    private fun copyListeners(): List<Ad.AdListener2> {
        return listeners.toList()
    }

    /**
     * Fills whichever known view ids exist in the inflated layout, because the safe calls skip
     * absent ones. Every clickable part runs the same action and click report, and the container's
     * contents are then replaced with the ad view.
     */
    private fun bindAdView(
        container: ViewGroup, adView: View, ad: OkNativeAd, layoutId: Int
    ) {
        val headline = adView.findViewById<TextView>(R.id.ad_headline)
        headline?.text = ad.desc
        headline?.setOnClickListener {
            ad.performAction(it.context)
            AnalysisRepository.getInstance().reportAdClick(ad.cid, sessionId, slotId, ad.crid)
        }

        adView.findViewById<ImageView>(R.id.ad_icon)?.apply {
            // Glide loads asynchronously, so the icon is visible again before its image arrives.
            visibility = View.GONE
            // RoundedCorners(4) rounds the icon with a 4-pixel radius.
            GlideApp.with(this).asDrawable().load(ad.logo)
                .diskCacheStrategy(DiskCacheStrategy.ALL).transform(RoundedCorners(4)).into(this)
            visibility = View.VISIBLE
            scaleType = ImageView.ScaleType.CENTER_CROP
            setOnClickListener {
                ad.performAction(it.context)
                AnalysisRepository.getInstance().reportAdClick(ad.cid, sessionId, slotId, ad.crid)
            }
        }

        adView.findViewById<TextView>(R.id.ad_advertiser)?.apply {
            text = ad.title
            setOnClickListener {
                ad.performAction(it.context)
                AnalysisRepository.getInstance().reportAdClick(ad.cid, sessionId, slotId, ad.crid)
            }
        }

        adView.findViewById<Button>(R.id.ad_call_to_action)?.apply {
            text = ad.bttxt
            setOnClickListener {
                ad.performAction(it.context)
                AnalysisRepository.getInstance().reportAdClick(ad.cid, sessionId, slotId, ad.crid)
            }
        }

        adView.findViewById<ImageView>(R.id.ad_media)?.apply {
            GlideApp.with(this).asDrawable().load(ad.bgurl).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(this)
            visibility = View.VISIBLE
            scaleType = ImageView.ScaleType.CENTER_CROP
            setOnClickListener {
                ad.performAction(it.context)
                AnalysisRepository.getInstance().reportAdClick(ad.cid, sessionId, slotId, ad.crid)
            }
        }
        // Close only empties the container; the resulting detach of the ad view fires
        // attachListener, which finishes the ad.
        adView.findViewById<ImageView>(R.id.iv_ad_close)?.setOnClickListener {
            container.removeAllViews()
        }

        // Removing old children first detaches any previously shown ad view, so its attachListener
        // fires before the new view is added.
        container.removeAllViews()
        container.addView(adView)
        // 监听广告视图的 attach/detach 状态
        adView.addOnAttachStateChangeListener(attachListener)
    }

    /**
     * Example: when connected with a selected city abbreviation "fr" this returns "FR".
     * Locale.ENGLISH keeps that casing the same on every device locale. With no city or
     * abbreviation, or when not connected, it returns LocationStore.countryCode.
     */
    fun resolveCityName(): String {
        return if (useCityName) {
            CityAndServersVo2Provider.getSelectedCity()?.abbreviation?.uppercase(Locale.ENGLISH) ?: LocationStore.countryCode
        } else {
            LocationStore.countryCode
        }
    }

    private fun startLoadAd() {
        // Re-reads the connection flag, so isPremium and getLocation reflect the state at the time
        // this load started.
        useCityName = MangoRepository.getInstance().isConnected
        resolveCityName()

        // The delay is 50 ms plus nextLong(100), which is 0 to 99 ms, giving 50 to 149 ms before
        // loading.
        GlobalScope.launch(Dispatchers.IO) {
            // 添加随机延迟
            delay(50L + Random.nextLong(100L))

            // 安全的加载流程
            safeLoadAds()
        }
    }

    /**
     * 预加载素材的图标和背景图，两张都处理完后通过 channel 通知结果
     */
    fun preloadResource(channel: Channel<Boolean>, creative: HarbourAdEntity.AdCreative) {
        // Both Glide requests share finishedCount and successCount, and whichever report arrives
        // second decides the result. Two successes send true, after adding the cid to loadCids and
        // updating the stored entity when adEntity is set. Example: logo fails (finished 1), then
        // background succeeds (finished 2, success 1), so false is sent.
        try {
            var finishedCount = 0
            var successCount = 0
            // timeout(5000) bounds each request at 5000 ms, so a stalled download ends in
            // onLoadFailed and still counts as one of the two reports.
            GlideApp.with(AppApplication.getAppContext()!!).asDrawable().load(creative.logo).timeout(5000)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
                    ): Boolean {
                        if (++finishedCount == 2) {
                            channel.trySend(false)
                        }
                        // Returning true tells Glide the failure is handled, so it is not passed
                        // on to the preload target.
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable, model: Any, target: Target<Drawable>?,
                        dataSource: DataSource, isFirstResource: Boolean
                    ): Boolean {
                        // True is posted once both requests have succeeded; if the other one
                        // failed earlier, the second report posts false.
                        finishedCount++
                        if (++successCount == 2) {
                            // Glide calls listeners on the main thread, so the repository update
                            // is moved to an IO coroutine.
                            GlobalScope.launch(Dispatchers.IO) {
                                if (adEntity != null) {
                                    adEntity?.let { entity ->
                                        creative.cid?.let { entity.loadCids?.add(it) }
                                        repository.updateAd(slotId, entity)
                                        channel.trySend(true)
                                    }
                                } else {
                                    channel.trySend(true)
                                }
                            }
                        } else if (finishedCount == 2) {
                            channel.trySend(false)
                        }
                        return true
                    }
                }).preload()
            // Counts the same way as the logo request; each request's callback adds one to the
            // shared counters.
            GlideApp.with(AppApplication.getAppContext()!!).asDrawable().load(creative.bgurl).timeout(5000)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
                    ): Boolean {
                        if (++finishedCount == 2) {
                            channel.trySend(false)
                        }
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable, model: Any, target: Target<Drawable>?,
                        dataSource: DataSource, isFirstResource: Boolean
                    ): Boolean {
                        finishedCount++
                        if (++successCount == 2) {
                            GlobalScope.launch(Dispatchers.IO) {
                                if (adEntity != null) {
                                    adEntity?.let { entity ->
                                        creative.cid?.let { entity.loadCids?.add(it) }
                                        repository.updateAd(slotId, entity)
                                        channel.trySend(true)
                                    }
                                } else {
                                    channel.trySend(true)
                                }
                            }
                        } else if (finishedCount == 2) {
                            channel.trySend(false)
                        }
                        return true
                    }
                }).preload()
        } catch (e: Exception) {
            AdsRepository.logger()
        }
    }

    /**
     * 安全的加载流程
     */
    suspend fun safeLoadAds() {
        try {
            // Cleared first so isLoaded reports false while a reload is in progress.
            loaded = false

            idle = true

            // 1. 从数据库加载广告数据
            adEntity = repository.getAd(slotId)

            // 2. 检查是否需要刷新
            val needsRefresh = adEntity?.cids?.peek() == null || adEntity?.upin!! < System.currentTimeMillis()

            // A refresh happens when there is no record, its cids queue is empty, or its upin
            // expiry time has passed.
            if (needsRefresh) {
                // 3. 加载广告配置
                adEntity = repository.fetchAd(slotId)
                // A null fetch skips the preload and reaches the missing-entity check below, which
                // reports code 7.
                if (adEntity != null) {
                    // 只保留目标应用尚未安装的素材
                    val availableCids = adEntity!!.creative?.filter {
                        !InstalledAppsRepository.getInstance().isInstalled(it.tpackage ?: "")
                    }?.map { it.cid }
                    if (adEntity!!.cids == null) {
                        throw IllegalStateException("Harbour $slotId ad's cid queue missing")
                    }
                    // Keeps the server's queue order and drops cids whose creatives target
                    // installed apps. Example: queue [5,7,9] with 7's target installed becomes
                    // [5,9].
                    adEntity!!.cids = ConcurrentLinkedQueue(adEntity!!.cids?.filter { availableCids?.contains(it) == true })
                    // The catch block maps this exact message to code 3 and skips logging it.
                    if (adEntity!!.cids?.isEmpty() == true) {
                        throw IllegalStateException("has been installed in all ad")
                    }
                    // loadCids is rebuilt empty; preloadResource adds each creative whose two
                    // images both loaded.
                    adEntity!!.loadCids = ArrayList()
                    adEntity!!.creative?.forEach {
                        showChannel.tryReceive()
                        preloadResource(showChannel, it)
                        // The preload posts its result on this capacity-1 channel, and the poll
                        // before it drains any leftover value so this receive waits for this
                        // creative's own result. Creatives are preloaded one at a time, each
                        // suspending here until both of its images have reported.
                        showChannel.receive()
                    }
                    // upin is multiplied by 1000 and added to the current time, giving an absolute
                    // expiry in milliseconds. Example: upin 3600 at time T becomes T + 3,600,000.
                    adEntity!!.upin = adEntity!!.upin?.times(1000)?.plus(System.currentTimeMillis())
                    // Saved with the filtered queue and loadCids, so later loads reuse them until
                    // expiry or until the queue empties.
                    repository.saveAd(slotId, adEntity!!)
                }
            }

            // A missing entity fails here with the message that maps to code 7.
            val entity = adEntity ?: throw IllegalStateException("Harbour $slotId ad's creative null error")
            // Finds the creative for the queue head. With an empty queue it compares against -1,
            // so no creative is found.
            val creative = entity.creative?.firstOrNull { it.cid == (adEntity?.cids?.firstOrNull() ?: -1) }
            if (adEntity!!.loadCids!!.contains(creative?.cid)) {
                // 队首素材已预加载完成，直接使用
                if (creative != null) {
                    selectedCreative = creative
                    // Consuming the head means the next load moves on to the next cid in the
                    // queue.
                    adEntity?.cids?.poll()
                }
            } else if (creative != null) {
                // Head not preloaded: take the first queued cid found in loadCids and remove it
                // from the queue. Example: queue [5,7,9] with loadCids [9] selects creative 9 and
                // leaves [5,7]. The head creative is then still preloaded.
                if (!adEntity!!.loadCids.isNullOrEmpty()) {
                    // 改用队列中第一个已预加载完成的素材
                    val index = adEntity?.cids?.indexOfFirst { adEntity!!.loadCids!!.contains(it) }
                    if (index == null || index != -1) {
                        selectedCreative = adEntity?.creative?.firstOrNull {
                            it.cid == adEntity!!.cids?.elementAt(index!!)
                        }
                        adEntity?.cids?.remove(adEntity!!.cids?.elementAt(index!!))
                    }
                }
                // Drains any stale result first, so the receive below waits for this request's own
                // result.
                loadChannel.tryReceive()
                preloadResource(loadChannel, creative)
                val result = loadChannel.receive()
                // The head creative is used only when no fallback was selected above and both of
                // its images loaded.
                if (selectedCreative == null && result) {
                    selectedCreative = creative
                    adEntity?.cids?.poll()
                }
            }

            // A creative list with no selected creative fails with code 6. A missing creative list
            // makes ad null, which fails with the generic code 2.
            val ad = if (adEntity?.creative == null) {
                null
            } else {
                if (selectedCreative == null) {
                    throw IllegalStateException("Harbour $slotId ad's resource can't be loaded")
                }
                OkNativeAd(selectedCreative!!)
            }
            nativeAd = ad
            if (ad == null) {
                throw IllegalStateException("ad unit can not be null!")
            }
            // Drops an ad with ttype 1 whose tpackage is already installed. The queue is synced
            // first, so a consumed cid stays consumed.
            if (ad.ttype == 1 && InstalledAppsRepository.getInstance().isInstalled(nativeAd?.tpackage ?: "")) {
                syncAdEntity()
                nativeAd = null
                throw IllegalStateException("has been installed")
            }
            // A fresh id for each successful load ties the later show and click reports together.
            sessionId = Random.nextLong(Long.MAX_VALUE).toString()
            loaded = true
            AdsRepository.logger()
            copyListeners().forEach {
                it.onLoaded(this)
            }
        } catch (e: Exception) {
            // Failure clears the shared loading flag held by CityAndServersVo2Provider.
            CityAndServersVo2Provider.getAdLoadingFlag().set(false)
            loaded = false
            if (e.message?.contains("has been installed in all ad") == false) {
                AdsRepository.logger()
            }
            // Codes come from the message text: 3 means every target is installed, 6 means images
            // failed, 7 means no entity, and 2 covers all other failures. Each listener is
            // finished and removed, so a later load notifies nobody unless listeners are added
            // again.
            copyListeners().forEach { listener ->
                when {
                    e.message?.contains("has been installed in all ad") == true -> listener.onLoadFailed(3)
                    e.message?.contains("resource can't be loaded") == true -> listener.onLoadFailed(6)
                    e.message?.contains("ad's creative null error") == true -> listener.onLoadFailed(7)
                    else -> listener.onLoadFailed(2)
                }
                listener.onFinish(this)
                removeListener(listener)
            }
        }
        // Reached after either path, so idle is false after every completed attempt.
        idle = false
    }

    /**
     * An empty or missing queue deletes the slot's record, which forces a refetch on the next
     * load; otherwise the entity is stored with its consumed queue.
     */
    suspend fun syncAdEntity() {
        val business = adEntity
        val cid = business?.cids?.peek()
        if (cid == null) {
            repository.deleteAd(slotId)
        } else {
            repository.updateAd(slotId, adEntity!!)
        }
    }
}
