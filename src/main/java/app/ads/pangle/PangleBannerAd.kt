/*
 * Loads a Pangle express banner ad for one slot and hands its rendered view to listeners and to a
 * container. Construction starts loading at once. If the SDK is ready it calls loadAd; otherwise
 * it polls the SDK once a second before loading or failing. loadAd renders the first returned
 * banner, and onRenderSuccess stores the view and notifies listeners. loadState is shared by all
 * callbacks and coroutines, and show later moves the stored view into a container on the main
 * thread.
 */
package app.ads.pangle

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import app.ads.Ad
import app.ads.Ad.AdListener2
import app.ads.Ad.RewardListener
import app.ads.AdsRepository
import app.analysis.AdAnalytics
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.network.LocationStore
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import q9.ObjectFormatter
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PangleBannerAd(private val index: Int, private val adPlaceId: String) : Ad {
    /**
     * Set the first time the ad is shown, either by show or by the SDK's onAdShow callback. It
     * gates the single show report in onAdShow and backs isShowing.
     */
    private val shown: AtomicBoolean
    /**
     * Holds 0 before loading, 1 while loading, 2 once rendered and -1 after a failure, and
     * isLoading and isLoaded read it. It is atomic because SDK callbacks and GlobalScope
     * coroutines on background threads write it.
     */
    private val loadState: AtomicInteger
    /**
     * The rendered banner view, set only in onRenderSuccess and cleared by destroy; show does
     * nothing while it is null.
     */
    private var adView: View? = null
    private var listeners: MutableList<AdListener2>
    /**
     * Taken from the connection state of MangoRepository; it chooses the source used by
     * resolveCityCode and is what isPremium returns.
     */
    private var useCityName: Boolean
    /**
     * Ensures only the first click of this ad is reported to analytics, while the session counter
     * still counts every click.
     */
    private val clickReported: AtomicBoolean
    /**
     * Location code returned by getLocation, filled in by resolveCityCode before loading starts.
     */
    private var cityCode: String

    init {
        shown = AtomicBoolean(false)
        loadState = AtomicInteger(0)
        listeners = ArrayList()
        clickReported = AtomicBoolean(false)
        cityCode = ""
        useCityName =
            MangoRepository.getInstance().isConnected
        object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {
            }

            override fun onViewDetachedFromWindow(v: View?) {
                destroy()
                v?.removeOnAttachStateChangeListener(this)
            }
        }
        // Marks loading before any branch below, so isLoading is true from construction until a
        // result arrives.
        loadState.set(1)
        cityCode = resolveCityCode()
        useCityName = MangoRepository.getInstance().isConnected
        // When the SDK is not ready and its init fail limit is reached, the load fails at once
        // with no listener callback, since no listener can have been added during construction.
        if (!TTAdSdk.isInitSuccess()) {
            if (PangleRepository.getInstance().isFailLimitReached()) {
                loadState.set(-1)
            } else {
                PangleRepository.getInstance().initSdk()
                // Waits up to 20 seconds for the SDK to finish initializing
                GlobalScope.launch {
                    var retries = 20
                    // If all 20 tries pass without success or fail limit, the load fails.
                    while (retries-- > 0) {
                        delay(1000L)
                        if (TTAdSdk.isInitSuccess()) {
                            loadAd()
                            return@launch
                        }
                        if (PangleRepository.getInstance().isFailLimitReached()) {
                            loadState.set(-1)
                            return@launch
                        }
                        // Init is requested again after each failed check. For example, if the SDK
                        // becomes ready after about 3 seconds, loadAd runs on the third pass.
                        PangleRepository.getInstance().initSdk()
                    }
                    loadState.set(-1)
                    // Because this runs only after 20 one-second delays, listeners added after
                    // construction do receive this failure.
                    for (listener in getListeners()) {
                        listener.onFailed(-1)
                        listener.onDestroyed(this@PangleBannerAd)
                    }
                }
            }
        } else {
            loadAd()
        }
    }

    /**
     * Returns a snapshot, so a listener can add or remove listeners while being notified without
     * breaking the loop.
     */
    private fun getListeners(): List<AdListener2> {
        return this.listeners.toList()
    }

    override fun getSlot(): Int {
        return this.index
    }

    /**
     * Notifies the repository, then calls onDismiss and onDestroyed on each listener, and drops
     * the view so show can no longer add it to a container.
     */
    override fun destroy() {
        super.destroy()
        AdsRepository.onAdStateChanged()
        for (listener in getListeners()) {
            listener.onDismiss()
            listener.onDestroyed(this)
        }
        this.adView = null
    }

    override fun getType(): Int {
        return 3
    }

    override fun getLocation(): String {
        return this.cityCode
    }

    override fun getPriority(): Int {
        return 0
    }

    override fun isLoading(): Boolean {
        return loadState.get() == 1
    }

    /**
     * Requests one express banner 60 dp high whose accepted width is the screen width minus twice
     * home_margin_horizontal, converted by ObjectFormatter.toDp. For example, a width of 1080 with
     * a margin of 48 gives 1080 - 96 = 984 before conversion.
     */
    fun loadAd() {
        val context: Context? = AppApplication.getAppContext()
        val width: Float = ObjectFormatter.getScreenWidth(context)
        val adWidth: Float =
            width - context!!.getResources().getDimension(R.dimen.home_margin_horizontal) * 2
        TTAdSdk.getAdManager().createAdNative(context).loadBannerExpressAd(
            AdSlot.Builder().setCodeId(this.adPlaceId)
                .setExpressViewAcceptedSize(ObjectFormatter.toDp(context, adWidth), 60.0f)
                .build(),
            object : TTAdNative.NativeExpressAdListener {
                override fun onError(code: Int, message: String?) {
                    LoadError(message, code)
                    // Marks the load as failed after a short delay
                    GlobalScope.launch {
                        delay(2000L)
                        loadState.set(-1)
                    }
                    // Listeners hear about the failure at once, but isLoading stays true until the
                    // 2-second delay has passed.
                    for (listener in getListeners()) {
                        listener.onFailed(code)
                        listener.onDestroyed(this@PangleBannerAd)
                    }
                }

                override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                    AdListHolder(ads)
                    // A null or empty list marks the load as failed, as no render callback follows.
                    if (ads != null && ads.size != 0) {
                        // Only the first ad in the list is used. Its listener is set before render
                        // is called, so the render callbacks below receive the outcome.
                        ads.get(0).setExpressInteractionListener(object :
                            TTNativeExpressAd.ExpressAdInteractionListener {
                            override fun onAdClicked(view: View?, type: Int) {
                                MemoryDataProvider.sessionCounter++
                                if (clickReported.compareAndSet(false, true)) {
                                    AdAnalytics.reportAdClick(getPlaceId())
                                }
                                ClickEvent(view, type)
                            }

                            override fun onAdShow(view: View?, type: Int) {
                                // Reports the SDK's show only if show has not already set the
                                // flag.
                                if (shown.compareAndSet(false, true)) {
                                    AdAnalytics.reportAdShow(getPlaceId())
                                }
                                ShowEvent(view, type)
                            }

                            override fun onRenderFail(view: View?, message: String?, code: Int) {
                                loadState.set(-1)
                                RenderFailEvent(message, code)
                            }

                            override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                                // The state and the stored view are set before listeners run, so a
                                // listener calling show from onLoaded finds the view ready.
                                loadState.set(2)
                                adView = view
                                RenderSuccessEvent(view, width, height)
                                for (listener in this@PangleBannerAd.getListeners()) {
                                    AdsRepository.onAdStateChanged()
                                    listener.onLoaded(this@PangleBannerAd)
                                }
                            }
                        })
                        ads.get(0).render()
                    } else {
                        loadState.set(-1)
                        for (listener in getListeners()) {
                            listener.onFailed(-1)
                            listener.onDestroyed(this@PangleBannerAd)
                        }
                    }
                }
            })
    }

    fun getPlaceId(): String {
        return this.adPlaceId
    }

    override fun getAd(): Any? {
        return this.adView
    }

    override fun isLoaded(): Boolean {
        return loadState.get() == 2
    }

    override fun isShowing(): Boolean {
        return shown.get()
    }

    override fun isPremium(): Boolean {
        return this.useCityName
    }

    /**
     * Returns the upper-cased abbreviation of the cached city server when useCityName is set and
     * that abbreviation exists, and LocationStore.countryCode otherwise. For example, a cached
     * "us" yields "US".
     */
    fun resolveCityCode(): String {
        return if (this.useCityName) MemoryDataProvider.cachedCityServers?.abbreviation
            ?.uppercase(
                Locale.ENGLISH
            ) ?: LocationStore.countryCode else LocationStore
            .countryCode
    }

    /**
     * Ignores nulls and listeners that are already present, so each listener is notified once per
     * event.
     */
    override fun addListener(listener: AdListener2?) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener)
        }
    }

    override fun removeListener(listener: AdListener2?) {
        if (listener != null) {
            this.listeners.remove(listener)
        }
    }

    /**
     * Does nothing unless a container is given and the view has rendered. The show report is sent
     * immediately, while the view changes are posted to the main thread because Android views may
     * only be changed there.
     */
    override fun show(
        adContainer: ViewGroup?,
        style: Int,
        activity: Activity?,
        rewardListener: RewardListener?,
        autoJump: Boolean,
        closeWhenFormBg: Boolean
    ) {
        if (adContainer != null && this.adView != null) {
            AdAnalytics.reportAdShow(adPlaceId)
            GlobalScope.launch(Dispatchers.Main) {
                // Set before listeners run, so isShowing is already true in onShown and a later
                // SDK onAdShow skips its own report.
                shown.getAndSet(true)
                for (listener in getListeners()) {
                    listener.onShown(this@PangleBannerAd)
                }
                adContainer.removeAllViews()
                // Checked again because destroy may have cleared the view between the call to show
                // and this main-thread block.
                if (adView != null) {
                    // Detach the ad view from any previous container first
                    val parent: ViewParent? = adView!!.parent
                    val group = parent as? ViewGroup
                    // This removes every child of the old parent, not only the ad view.
                    group?.removeAllViews()
                    val params = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    params.gravity = Gravity.CENTER
                    adView!!.layoutParams = params
                    adContainer.addView(adView)
                }
            }
        }
    }

    /**
     * Small holders for SDK callback values, each built where its matching callback runs.
     */
    class AdListHolder(val ads: List<TTNativeExpressAd>?)

    class ClickEvent(val view: View?, val type: Int)

    class LoadError(val message: String?, val code: Int)

    class RenderFailEvent(val message: String?, val code: Int)

    class RenderSuccessEvent(val view: View?, val width: Float, val height: Float)

    class ShowEvent(val view: View?, val type: Int)

    companion object
}
