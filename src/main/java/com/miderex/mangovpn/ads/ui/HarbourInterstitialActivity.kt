/*
 * Shows a full-screen house interstitial for an OkInterstitialAd passed as a Parcelable extra,
 * filling the headline, icon, body, call-to-action and background-image views from its fields.
 * start() puts the caller's listener map into a static companion field before launching, and the
 * activity later looks up its ad's callback in that shared map. Every clickable view runs the ad's
 * action, logs a click with the ad's cid and crid plus sid and type, and forwards onAdClicked. The
 * close icon and the back button both report onAdClose and drop the ad's entry from the map.
 */
package com.miderex.mangovpn.ads.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.ads.HarbourInterstitial
import app.analysis.AnalysisRepository
import com.bumptech.glide.load.DataSource
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.ads.model.OkInterstitialAd
import com.miderex.mangovpn.base.BaseActivity
import common.ObjectFormatter
import common.ViewIds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

@Keep
class HarbourInterstitialActivity : BaseActivity() {

    /**
     * The map is keyed by the instance given to start, but this field holds the copy read back
     * from the intent, so lookups depend on OkInterstitialAd's equals and hashCode.
     */
    var ad: OkInterstitialAd? = null
    /**
     * type and sid are only passed through to click logging; missing extras leave 0 and "".
     */
    var type = 0
    var sid = ""

    companion object {
        private val TAG = HarbourInterstitialActivity::class.java.simpleName

        /**
         * Static and shared by every instance; each start replaces the whole map rather than
         * merging into it.
         */
        private var listeners: HashMap<OkInterstitialAd, HarbourInterstitial.Listener> = HashMap()

        fun setListeners(listeners: HashMap<OkInterstitialAd, HarbourInterstitial.Listener>) {
            Companion.listeners = listeners
        }

        fun start(
            type: Int, sid: String, ad: OkInterstitialAd,
            listener: HashMap<OkInterstitialAd, HarbourInterstitial.Listener>
        ) {
            // With no application context the activity is not launched and the listener map is
            // left unchanged.
            val context = AppApplication.getAppContext() ?: return

            val intent = Intent(context, HarbourInterstitialActivity::class.java)
            // NEW_TASK is needed because this starts from an application context, not an Activity;
            // CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of stacking
            // another.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("type", type)
            intent.putExtra("sid", sid)
            intent.putExtra("ad", ad)
            // Set before startActivity so the map is in place by the time onCreate handles clicks.
            setListeners(listener)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(false, false)
        setContentView(R.layout.layout_interstitial_ads)
        type = intent.getIntExtra("type", 0)
        sid = intent.getStringExtra("sid") ?: ""
        ad = intent.getParcelableExtra<OkInterstitialAd?>("ad")
        initViews(ad, findViewById<CoordinatorLayout>(ViewIds.cl_custom_interstitial_root))
    }

    /**
     * Each view is optional (findViewById?.let); with a null ad the views get null text,
     * performAction is skipped, and clicks still log with null ids.
     */
    private fun initViews(b: OkInterstitialAd?, view: View) {
        view.findViewById<TextView>(R.id.ad_headline)?.let {
            it.text = b?.title
            it.setOnClickListener { v ->
                b?.performAction(v.context)
                AnalysisRepository.getInstance().logHarbourAdsClick(b?.cid, sid, type, b?.crid)
                onAdClick()
            }
        }
        view.findViewById<ImageView>(R.id.ad_icon)?.let {
            it.visibility = View.GONE
            // The load is asynchronous, so the view is made visible right away and the image
            // appears when Glide delivers it; the corner radius is 4dp in pixels, e.g. 8px at
            // density 2.0.
            Glide.with(it)
                .load(b?.logo)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .transform(RoundedCorners(ObjectFormatter.dpToPx(it.context, 4f).toInt()))
                .into(it)
            it.visibility = View.VISIBLE
            it.scaleType = ImageView.ScaleType.FIT_CENTER
            it.setOnClickListener { v ->
                b?.performAction(v.context)
                AnalysisRepository.getInstance().logHarbourAdsClick(b?.cid, sid, type, b?.crid)
                onAdClick()
            }
        }
        view.findViewById<TextView>(R.id.ad_body)?.let {
            it.text = b?.desc
            it.setOnClickListener { v ->
                b?.performAction(v.context)
                AnalysisRepository.getInstance().logHarbourAdsClick(b?.cid, sid, type, b?.crid)
                onAdClick()
            }
        }
        view.findViewById<Button>(R.id.ad_call_to_action)?.let { btn ->
            btn.text = b?.bttxt
            btn.setOnClickListener {
                b?.performAction(this)
                AnalysisRepository.getInstance().logHarbourAdsClick(b?.cid, sid, type, b?.crid)
                onAdClick()
            }
        }
        // Both callbacks below return true, telling Glide the result was handled, so Glide never
        // sets the drawable itself and only onResourceReady puts it on the view.
        view.findViewById<ImageView>(R.id.ad_media)?.let {
            Glide.with(it)
                .asDrawable()
                .load(b?.bgurl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .listener(object : RequestListener<Drawable?> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>,
                        isFirstResource: Boolean
                    ): Boolean {
                        GlideLoadFailure(e)
                        e!!
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable?>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        resource?.let { res ->
                            it.visibility = View.VISIBLE
                            // CENTER_CROP fills the whole view and crops the overflowing edges of
                            // the background image.
                            it.scaleType = ImageView.ScaleType.CENTER_CROP
                            it.setImageDrawable(res)
                        }
                        GlideLoadSuccess(resource)
                        return true
                    }
                })
                .into(it)
            it.setOnClickListener { v ->
                b?.performAction(this)
                AnalysisRepository.getInstance().logHarbourAdsClick(b?.cid, sid, type, b?.crid)
                onAdClick()
            }
        }
        view.findViewById<ImageView>(R.id.iv_ad_close)?.let {
            it.setOnClickListener {
                // destroyAd runs before finish so the listener hears onAdClose while the entry
                // still exists.
                destroyAd()
                this.finish()
            }
        }
    }

    override fun onBackPressed() {
        // super finishes the activity; destroyAd then reports the close as the close icon does.
        super.onBackPressed()
        destroyAd()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * No-op when the ad is null or no listener is registered for it.
     */
    private fun onAdClick() {
        ad?.let {
            listeners[it]?.onAdClicked()
        }
    }

    /**
     * Removing the entry means a later close path finds no listener, so onAdClose fires at most
     * once per entry.
     */
    private fun destroyAd() {
        ad?.let {
            listeners[it]?.onAdClose()
            listeners.remove(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    class GlideLoadFailure internal constructor(val error: GlideException?)
    class GlideLoadSuccess internal constructor(val resource: Drawable?)
}
