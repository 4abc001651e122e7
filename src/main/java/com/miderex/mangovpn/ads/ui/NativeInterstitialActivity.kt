/*
 * Displays a native ad from AdCache as a full-screen interstitial, picked by the key in the launch
 * intent. onCreate finishes at once when the key is empty, nothing is cached, or the ad lacks a
 * headline or title, and only then sets the layout. Provider 0 is bound as an AdMob
 * UnifiedNativeAd and provider 3 as a Pangle TTFeedAd, both through AdViewRenderer into the fl_ads
 * container. After binding, AdsRepository is told an interstitial was shown, and the ad is
 * destroyed on close, back and onDestroy.
 */
package com.miderex.mangovpn.ads.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.Keep
import app.ads.Ad
import app.ads.AdsRepository
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.free.vpn.mango.proxy.unblock.R
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.base.BaseActivity
import com.miderex.mangovpn.widget.OkFrameLayout
import common.ViewIds
import app.ads2.AdCache
import app.ads2.AdViewRenderer

@Keep
class NativeInterstitialActivity : BaseActivity() {

    private var key = ""
    private var ad: Ad? = null
    private var scene = -1
    private var adId: String? = null

    companion object {

        private val TAG = NativeInterstitialActivity::class.java.simpleName

        /**
         * adId may be null here; onCreate turns a missing value into "".
         */
        fun start(adId: String?, key: String, scene: Int) {
            val context = AppApplication.getAppContext() ?: return
            val intent = Intent(context, NativeInterstitialActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("adId", adId)
            intent.putExtra("key", key)
            intent.putExtra("scene", scene)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(false)

        key = intent.getStringExtra("key") ?: ""
        scene = intent.getIntExtra("scene", -1)
        adId = intent.getStringExtra("adId") ?: ""
        // Without a key there is no cache entry to look up, so the activity closes before any
        // layout is set.
        if (TextUtils.isEmpty(key)) {
            finish()
            return
        }

        val ad = AdCache.takeAd(key)
        if (ad != null) {
            this.ad = ad
        } else {
            finish()
            return
        }

        // 3 is the Pangle provider; any other value is handled as an AdMob native ad
        if (ad.getProvider() != 3) {
            // For AdMob a null or empty headline counts as an unusable ad and finishes the
            // activity.
            if ((this.ad?.getNativeAd() as UnifiedNativeAd).headline == null) {
                finish()
                return
            }
            if ((this.ad?.getNativeAd() as UnifiedNativeAd).headline == "") {
                finish()
                return
            }
        } else {
            // The safe cast turns a non-TTFeedAd into a null title, which also finishes the
            // activity.
            if ((this.ad?.getNativeAd() as? TTFeedAd)?.title == null) {
                finish()
                return
            }
        }

        // Content is set only after validation, so rejected ads never draw anything.
        setContentView(R.layout.activity_native_interstitial)
        initViews(ad, findViewById<OkFrameLayout>(ViewIds.fl_ads))
    }

    private fun initViews(b: Ad, view: ViewGroup) {
        when (b.getProvider()) {
            // Only providers 0 and 3 render; any other provider that passed the checks in onCreate
            // throws IllegalStateException from the else branch.
            0 -> {
                val adView = LayoutInflater.from(view.context)
                    .inflate(R.layout.layout_native_interstitial_ads, view, false)
                    .findViewById<View>(R.id.ad_view) as UnifiedNativeAdView
                AdViewRenderer.bindNativeAd(
                    scene, view,
                    adView, b.getNativeAd() as UnifiedNativeAd, false, null
                )
            }
            3 -> {
                val adContainer = LayoutInflater.from(view.context)
                    .inflate(R.layout.layout_native_interstitial_pangle_ads, view, false)
                    .findViewById<ViewGroup>(R.id.ad_view)
                AdViewRenderer.bindFeedAd(
                    adId ?: "", scene, view,
                    adContainer, b.getNativeAd() as TTFeedAd, false, null
                )
            }
            else -> error("unsupported ads provider")
        }

        findViewById<ImageView>(R.id.iv_ad_close)?.let {
            it.setOnClickListener {
                // The close icon finishes and destroys the ad directly; onDestroy also calls
                // destroy, so every exit path reaches it.
                this.finish()
                b.destroy()
            }
        }

        // Reported only after binding completes, so ads rejected in onCreate are never counted as
        // shown.
        AdsRepository.onInterstitialShown()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super finishes the activity, then the cached ad is released.
        ad?.destroy()
    }

    override fun onDestroy() {
        super.onDestroy()
        ad?.destroy()
    }

}
