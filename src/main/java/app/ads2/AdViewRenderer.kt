/*
 * Picks a layout resource for an ad scene and provider, then fills a view from either a
 * UnifiedNativeAd or a TTFeedAd and puts it into a container. The bind methods expect a view whose
 * children use shared ids such as ad_headline, ad_icon and ad_media, and they skip any child the
 * layout lacks. bindNativeAd and bindFeedAd clear the container before adding the filled view.
 * They attach the given attach-state listener only when the ad is not recyclable. TTFeedAd clicks
 * and impressions reach analytics through a listener built for each bind with the caller's
 * placement name.
 */
package app.ads2

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.analysis.AdAnalytics
import app.ads.AdsRepository
import app.data.MemoryDataProvider
import com.bumptech.glide.Glide as ImageLoader
import com.bumptech.glide.load.resource.bitmap.RoundedCorners as RoundedCornersTransform
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeAd
import com.free.vpn.mango.proxy.unblock.R
import com.google.android.gms.ads.formats.AdChoicesView
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

object AdViewRenderer {

    /**
     * Scene -1 and any unlisted scene give -1. A listed scene with an unlisted provider throws.
     * For example, scene 3 with provider 3 throws, while scene 5 with any provider returns -1.
     */
    fun resolveLayout(scene: Int, adsProvider: Int): Int = when (scene) {
        -1 -> -1
        2, 6, 8 -> when (adsProvider) {
            0 -> R.layout.item_dialog_ads1
            2 -> R.layout.item_harbour_dialog_ads1
            3 -> R.layout.item_dialog_exit_pangle
            else -> throw IllegalStateException("unsupported ads scene")
        }
        3 -> when (adsProvider) {
            0 -> R.layout.item_dialog_ads1
            2 -> R.layout.item_harbour_usage_ads1
            else -> throw IllegalStateException("unsupported ads scene")
        }
        9 -> when (adsProvider) {
            0 -> R.layout.layout_unified_ads4_video1
            3 -> R.layout.layout_pangle_launch_ads_video
            else -> throw IllegalStateException("unsupported ads provider")
        }
        16 -> when (adsProvider) {
            // Only a failure count of exactly 3 picks the video banner; a count of 2 and every
            // other count give the plain banner.
            0 -> when (AdsRepository.getInstance().getFailureCount()) {
                2 -> R.layout.layout_unified_ads5_banner
                3 -> R.layout.layout_unified_ads5_video
                else -> R.layout.layout_unified_ads5_banner
            }
            3 -> R.layout.layout_pangle_banner_video
            else -> throw IllegalStateException("unsupported ads provider")
        }
        else -> -1
    }

    /**
     * Only scene 9 with the flag set takes its own branch, mapping providers 0 and 3 to the launch
     * video layouts and throwing for others; every other input is resolved by resolveLayout.
     */
    fun resolveLaunchLayout(scene: Int, adsProvider: Int, prefersLaunchVideo: Boolean): Int =
        if (scene == 9 && prefersLaunchVideo) {
            when (adsProvider) {
                0 -> R.layout.layout_unified_ads4_video1
                3 -> R.layout.layout_pangle_launch_ads_video
                else -> throw IllegalStateException("unsupported ads provider")
            }
        } else {
            resolveLayout(scene, adsProvider)
        }

    /**
     * getLayoutId and getLayoutRes both pass their arguments straight to resolveLaunchLayout, so
     * they always return the same id.
     */
    fun getLayoutId(scene: Int, adsProvider: Int, prefersLaunchVideo: Boolean) =
        resolveLaunchLayout(scene, adsProvider, prefersLaunchVideo)

    fun getLayoutRes(scene: Int, adsProvider: Int, prefersLaunchVideo: Boolean) =
        resolveLaunchLayout(scene, adsProvider, prefersLaunchVideo)

    /**
     * Fills the native ad view's children from the ad and registers each asset view with the
     * UnifiedNativeAdView so the SDK tracks them. It then swaps the view into the container.
     * Scenes 3, 6, 9 and 16 get rounded icons and a headline fallback for the advertiser; scenes 3
     * and 6 also reshape video media.
     */
    fun bindNativeAd(
        scene: Int,
        container: ViewGroup,
        view: UnifiedNativeAdView,
        ad: UnifiedNativeAd,
        recyclable: Boolean,
        recycleCallbacks: View.OnAttachStateChangeListener?,
    ): Boolean {
        var bound = true
        val headlineView = view.findViewById<TextView>(R.id.ad_headline)
        headlineView?.text = ad.headline
        // Assigning a child to the ad view's asset slot is what lets the SDK treat taps on it as
        // ad interactions; the same pattern repeats for every field below.
        view.headlineView = headlineView

        val iconContainerView = view.findViewById<ImageView>(R.id.ad_icon)
        // Hidden first so the icon stays gone when the ad has no icon drawable or the view has no
        // context.
        iconContainerView?.visibility = View.GONE

        if (ad.icon != null && ad.icon.drawable != null && iconContainerView?.context != null) {
            // Scene 16 uses a corner radius of 7 and the other three scenes use 4; any other
            // scene, or a missing icon view, falls back to setting the drawable directly with no
            // rounding.
            if (iconContainerView != null && (scene == 3 || scene == 6 || scene == 9 || scene == 16)) {
                ImageLoader.with(iconContainerView)
                    .load(ad.icon.drawable)
                    .transform(RoundedCornersTransform(if (scene == 16) 7 else 4))
                    .into(iconContainerView)
            } else {
                iconContainerView?.setImageDrawable(ad.icon.drawable)
            }
            // The icon slot is registered only when an icon drawable exists, unlike the other
            // slots.
            view.iconView = iconContainerView
            iconContainerView?.visibility = View.VISIBLE
        }

        val advertiserView = view.findViewById<TextView>(R.id.ad_advertiser)
        when {
            // With no advertiser, scenes 3, 6, 9 and 16 repeat the headline in the advertiser
            // slot; other scenes hide it.
            TextUtils.isEmpty(ad.advertiser) -> {
                if (scene == 3 || scene == 6 || scene == 9 || scene == 16) {
                    advertiserView?.visibility = View.VISIBLE
                    advertiserView?.text = ad.headline
                } else {
                    advertiserView?.visibility = View.GONE
                }
            }
            else -> {
                advertiserView?.visibility = View.VISIBLE
                advertiserView?.text = ad.advertiser
            }
        }
        view.advertiserView = advertiserView

        // Scene 9 never looks up the stars, so no rating is shown or registered there.
        val starRatingView = if (scene != 9) {
            view.findViewById<RatingBar>(R.id.ad_stars)
        } else {
            null
        }
        starRatingView?.visibility = View.GONE
        // A null rating leaves the stars hidden and unregistered.
        ad.starRating?.toDouble()?.let { rating ->
            starRatingView?.rating = rating.toFloat()
            view.starRatingView = starRatingView
            starRatingView?.visibility = View.VISIBLE
        }

        val bodyView = view.findViewById<TextView>(R.id.ad_body)
        bodyView?.text = ad.body
        view.bodyView = bodyView

        val priceView = view.findViewById<TextView>(R.id.ad_price)
        priceView?.text = ad.price
        view.priceView = priceView

        val storeView = view.findViewById<TextView>(R.id.ad_store)
        storeView?.text = ad.store
        view.storeView = storeView

        val ctaView = view.findViewById<Button>(R.id.ad_call_to_action)
        ctaView?.text = ad.callToAction
        view.callToActionView = ctaView

        // The ad choices slot gets whatever ad_choices holds, or null when the layout has none.
        view.adChoicesView = view.findViewById(R.id.ad_choices)

        val mediaView: MediaView? = view.findViewById(R.id.ad_media)
        mediaView?.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
        view.mediaView = mediaView
        mediaView?.mediaContent = ad.mediaContent

        ad.videoController.apply {
            // Scene 3 with video sets the media ratio to a fixed 16:7, whatever the video's own
            // ratio is.
            if (scene == 3 && hasVideoContent() && aspectRatio != 0f) {
                val aspect = Math.max(1f, aspectRatio)
                val params = mediaView?.layoutParams as? ConstraintLayout.LayoutParams
                params?.dimensionRatio = "16:7"
            }

            // Scene 6 keeps the video ratio but never narrower than 16:9. For example, a square
            // video with ratio 1.0 becomes about "177.8:100", while ratio 2.0 gives "200.0:100".
            // Nothing changes unless the media view uses ConstraintLayout params.
            if (scene == 6 && hasVideoContent() && aspectRatio != 0f) {
                val aspect = Math.max(16f / 9f, aspectRatio)
                val params = mediaView?.layoutParams as? ConstraintLayout.LayoutParams
                params?.dimensionRatio = "${aspect * 100}:100"
            }
        }

        // Called after every asset slot is assigned so the ad is bound to the registered views.
        view.setNativeAd(ad)

        // Clearing first makes the new ad view replace whatever the container held.
        container.removeAllViews()
        container.addView(view)
        // Recyclable views get no listener; a null listener is also skipped.
        if (!recyclable && recycleCallbacks != null) {
            view.addOnAttachStateChangeListener(recycleCallbacks)
        }
        // The result is true on every path.
        return bound
    }

    /**
     * Accepts every video callback from a TTFeedAd and does nothing with it.
     */
    private class NoOpVideoAdListener : TTFeedAd.VideoAdListener {
        override fun onVideoLoad(ad: TTFeedAd?) {}

        override fun onVideoAdStartPlay(ad: TTFeedAd?) {}

        override fun onVideoAdPaused(ad: TTFeedAd?) {}

        override fun onVideoAdContinuePlay(ad: TTFeedAd?) {}

        override fun onProgressUpdate(current: Long, duration: Long) {}

        override fun onVideoAdComplete(ad: TTFeedAd?) {}

        override fun onVideoError(errorCode: Int, extraCode: Int) {}
    }

    /**
     * Logs clicks and impressions for one placement. Both click kinds also raise the session
     * counter by one, so a counter of 4 becomes 5. Callbacks with a null ad are ignored.
     */
    private class AdInteractionTracker(private val placement: String) :
        TTNativeAd.AdInteractionListener {
        override fun onAdClicked(view: View?, ad: TTNativeAd?) {
            ad?.let {
                AdAnalytics.logAdClick(placement)
                MemoryDataProvider.setSessionCounter(MemoryDataProvider.getSessionCounter() + 1)
                AdClickHolder(it)
            }
        }

        override fun onAdCreativeClick(view: View?, ad: TTNativeAd?) {
            ad?.let {
                AdAnalytics.logAdClick(placement)
                MemoryDataProvider.setSessionCounter(MemoryDataProvider.getSessionCounter() + 1)
                AdCreativeClickHolder(it)
            }
        }

        override fun onAdShow(ad: TTNativeAd?) {
            ad?.let {
                AdAnalytics.logAdShow(placement)
                AdShowHolder(it)
            }
        }

        private class AdClickHolder(@Suppress("unused") private val ad: TTNativeAd)
        private class AdCreativeClickHolder(@Suppress("unused") private val ad: TTNativeAd)
        private class AdShowHolder(@Suppress("unused") private val ad: TTNativeAd)
    }

    /**
     * Fills a feed ad layout from a TTFeedAd, collects tappable views, and registers them with the
     * ad together with a click tracker. It then swaps the layout into the container. Media depends
     * on imageMode: modes 5 and 50 use the ad's video view, modes 3 and 33 use the first image,
     * and other modes add no media.
     */
    fun bindFeedAd(
        adPlace: String,
        scene: Int,
        container: ViewGroup,
        feedView: ViewGroup,
        ad: TTFeedAd,
        recyclable: Boolean,
        recycleCallbacks: View.OnAttachStateChangeListener?,
    ): Boolean {
        var bound = true
        val context = container.context
        // Both lists go to registerViewForInteraction, which reports clicks on them separately
        // through onAdClicked and onAdCreativeClick.
        val clickViews = mutableListOf<View>()
        val creativeViews = mutableListOf<View>()

        // The ad title fills the advertiser slot and its description fills the headline slot.
        feedView.findViewById<TextView>(R.id.ad_advertiser)?.text = ad.title
        feedView.findViewById<TextView>(R.id.ad_headline)?.text = ad.description

        val ctaView = feedView.findViewById<Button>(R.id.ad_call_to_action)
        ctaView?.text = ad.buttonText
        ctaView?.let { clickViews.add(it) }

        // The ad's logo view is placed inside the ad_choices frame when both exist.
        val feedAdChoicesView = ad.adLogoView
        if (feedAdChoicesView != null) {
            val containerFrame: ViewGroup? = feedView.findViewById(R.id.ad_choices)
            containerFrame?.addView(feedAdChoicesView)
        }

        // An icon is loaded only when it has a URL and the scene is 3, 6, 9 or 16, with radius 7
        // for scene 16 and 4 otherwise. Other scenes leave the icon view as the layout defines it.
        ad.icon?.takeIf { it.imageUrl != null }?.let { icon ->
            feedView.findViewById<ImageView>(R.id.ad_icon)?.let { image ->
                when (scene) {
                    3, 6, 9, 16 -> {
                        ImageLoader.with(image).load(icon.imageUrl).transform(RoundedCornersTransform(if (scene == 16) 7 else 4)).into(image)
                        image.visibility = View.VISIBLE
                        clickViews.add(image)
                    }
                }
            }
        }

        when (ad.imageMode) {
            5, 50 -> {
                val adViewFormatTypeAFrame: ViewGroup? = feedView.findViewById(R.id.ad_media)
                // The video view is added only when it has no parent, since Android refuses to add
                // a child that already belongs to another parent.
                ad.adView?.takeIf { it.parent == null }?.let {
                    if (adViewFormatTypeAFrame != null) {
                        val layoutParams = adViewFormatTypeAFrame.layoutParams
                        if (layoutParams is ConstraintLayout.LayoutParams) {
                            // Forces a 16:9 frame, 1280 wide by 720 high, for the video.
                            layoutParams.dimensionRatio = "1280:720"
                        }
                        // Earlier children are removed so only this ad's video remains in the
                        // frame.
                        adViewFormatTypeAFrame.removeAllViews()
                        adViewFormatTypeAFrame.addView(it)
                        creativeViews.add(adViewFormatTypeAFrame)
                    }
                }
            }
            3, 33 -> {
                // Only the first image is used, and only if the list is non-empty and that image
                // reports itself valid.
                ad.imageList?.takeIf { it.isNotEmpty() }
                    ?.get(0)
                    ?.takeIf { it.isValid }
                    ?.let { image ->
                        feedView.findViewById<ViewGroup>(R.id.ad_media)?.let { containerFrame ->
                            ImageView(context).apply {
                                layoutParams =
                                    LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                    )
                            }.also { media ->
                                ImageLoader.with(context).load(image.imageUrl).into(media)
                                // Unlike the video path, the frame is not cleared first, so
                                // existing children stay beside the new image.
                                containerFrame.addView(media)
                                clickViews.add(media)
                            }
                        }
                    }
            }
        }

        // A new tracker is built on each bind, tied to adPlace for analytics.
        ad.registerViewForInteraction(
            feedView,
            clickViews,
            creativeViews,
            AdInteractionTracker(adPlace),
        )
        ad.setVideoAdListener(NoOpVideoAdListener())

        // As with bindNativeAd, the feed view replaces the container's contents, and the listener
        // is added only for non-recyclable ads.
        container.removeAllViews()
        container.addView(feedView)
        if (!recyclable && recycleCallbacks != null) {
            feedView.addOnAttachStateChangeListener(recycleCallbacks)
        }
        // The result is true on every path.
        return bound
    }

    /**
     * Sets the same text, icon and rating fields as bindNativeAd but assigns no asset slots on the
     * ad view and leaves the container untouched. It always uses corner radius 4 and treats only
     * scenes 3, 6 and 9 as the rounded-icon, headline-fallback scenes.
     */
    fun bindCompactNativeAd(
        scene: Int,
        container: ViewGroup,
        view: UnifiedNativeAdView,
        ad: UnifiedNativeAd,
    ) {
        val headlineView = view.findViewById<TextView>(R.id.ad_headline)
        headlineView?.text = ad.headline

        val iconContainerView = view.findViewById<ImageView>(R.id.ad_icon)
        iconContainerView?.visibility = View.GONE
        if (ad.icon != null && ad.icon.drawable != null) {
            if (iconContainerView != null && (scene == 3 || scene == 6 || scene == 9)) {
                ImageLoader.with(iconContainerView).load(ad.icon.drawable).transform(RoundedCornersTransform(4)).into(iconContainerView)
            } else {
                iconContainerView?.setImageDrawable(ad.icon.drawable)
            }
            iconContainerView?.visibility = View.VISIBLE
        }

        val advertiserView = view.findViewById<TextView>(R.id.ad_advertiser)
        if (TextUtils.isEmpty(ad.advertiser)) {
            if (scene == 3 || scene == 6 || scene == 9) {
                advertiserView?.visibility = View.VISIBLE
                advertiserView?.text = ad.headline
            } else {
                advertiserView?.visibility = View.GONE
            }
        } else {
            advertiserView?.visibility = View.VISIBLE
            advertiserView?.text = ad.advertiser
        }

        // The opposite of bindNativeAd's rule: scenes 3, 6 and 9 skip the stars here, and every
        // other scene, including 16, shows them when a rating exists.
        val starRatingView =
            if (scene == 3 || scene == 6 || scene == 9) {
                null
            } else {
                view.findViewById<RatingBar>(R.id.ad_stars)
            }
        starRatingView?.visibility = View.GONE
        ad.starRating?.toDouble()?.let { rating ->
            starRatingView?.rating = rating.toFloat()
            starRatingView?.visibility = View.VISIBLE
        }

        val bodyView = view.findViewById<TextView>(R.id.ad_body)
        bodyView?.text = ad.body

        val priceView = view.findViewById<TextView>(R.id.ad_price)
        priceView?.text = ad.price

        val storeView = view.findViewById<TextView>(R.id.ad_store)
        storeView?.text = ad.store

        val ctaView = view.findViewById<Button>(R.id.ad_call_to_action)
        ctaView?.text = ad.callToAction

        val adChoicesView = view.findViewById<AdChoicesView>(R.id.ad_choices)
        // The ad is attached without any asset views registered on the ad view.
        view.setNativeAd(ad)
    }
}
