/*
 * Drives the launcher bottom sheet list: a RecyclerView adapter whose rows are an arrow header at
 * position 0, the first five installed apps at 1, an ad slot at 2, a settings row at 3 and further
 * five-app rows from 4 on. Callers push app lists through setData or refreshData, which diff whole
 * rows with AppsDiffCallback. Ads arrive through setNativeAd or showAdPlaceholder, which both
 * rebind position 2. Slide offsets forwarded to onSlide animate the header and first app row.
 * Tapping an app launches it at once when connected; otherwise it starts a connection, waits for
 * the result on the view model's toggle channel, then launches it, sometimes after a connect ad is
 * dismissed.
 */
package app.sidebar

import android.animation.FloatEvaluator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.mango.proxy.unblock.R
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.filter.activity.ProxyFilterActivity
import com.miderex.mangovpn.home.HomeViewModel
import com.miderex.mangovpn.home.model.AppInfo
import com.miderex.mangovpn.widget.BottomSheetLayout
import com.miderex.mangovpn.widget.GradientArrow
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.VpnManager
import app.ads.Ad
import app.ads2.AdViewRenderer
import app.analysis.LauncherAnalytics
import app.home.MangoRepository
import app.data.AppPreferences
import app.data.MemoryDataProvider
import app.device.ScreenUtils
import app.drawable.DrawableUtils
import com.bumptech.glide.Glide as GlideApp
import app.home2.LauncherFragment
import app.language.LanguageManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.min

/**
 * installedApps is the list the rows slice into. setData mutates whichever list it currently
 * refers to, which is the constructor's list until refreshData swaps in a new one.
 */
class LauncherAppsAdapter(private val launcherFragment: LauncherFragment,
    private var installedApps: MutableList<AppInfo>,
    private val viewModel: HomeViewModel,
    private val bottomSheetLayout: BottomSheetLayout?,
    private val recyclerView: RecyclerView) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The ad bound into the ads row. setNativeAd sets it, and AdsViewHolder.removeAd clears it, so
     * a cleared ad stays gone until setNativeAd is called again.
     */
    private var nativeAd: Ad? = null
    /**
     * Counts shouldLoadAd calls made while an ad is held, since the last setNativeAd.
     */
    private var adBindCount: Int = 0
    /**
     * Number of click coroutines currently suspended on the toggle channel, so the one that
     * receives the result can release the others.
     */
    private var pendingClickCount: Int = 0
    // Which placeholder the ads row shows while no ad is bound; -1 shows none
    private var adPlaceholderType: Int = -1
    /**
     * The first four type values equal the fixed positions of the rows they describe, so
     * getItemViewType and AppsDiffCallback use positions and types interchangeably.
     */
    companion object {
        private const val TYPE_ARROW = 0
        private const val TYPE_APPS = 1
        private const val TYPE_ADS = 2
        private const val TYPE_SETTINGS = 3
        private const val PAGE_SIZE = 5
    }

    /**
     * Header row: its arrow toggles the bottom sheet, and its recommend text and divider fade in
     * during the last part of a slide.
     */
    inner class ArrowViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val ivArrow: GradientArrow = itemView.findViewById(R.id.iv_arrow)
        private val parent: View = itemView.findViewById(R.id.cl_launcher_arrow_recommend)
        private val tvRecommend: TextView = itemView.findViewById(R.id.tv_recommend_text)
        private val vLine: View = itemView.findViewById(R.id.view_line)
        /**
         * Distance the header is pushed down at offset 0. onSlide scales it by 1 - offset, so it
         * reaches 0 at offset 1.
         */
        private val topHideHeight = itemView.context.resources.getDimension(R.dimen.launcher_top_hide_height)
        private val showThreshold = 0.6f
        private val evaluator = FloatEvaluator()

        fun bind(position: Int) {}
        /**
         * The arrow is selected only at exactly offset 1. Below showThreshold the text and line
         * are invisible; above it, the remaining 0.4 range is rescaled to 0..1, so offset 0.8
         * gives fraction 0.5 and offset 1 gives 1.
         */
        fun onSlide(offset: Float) {
            ivArrow.isSelected = offset == 1f
            parent.translationY = (1 - offset) * topHideHeight
            if (offset < showThreshold) {
                tvRecommend.alpha = 0f
                vLine.alpha = 0f
                ivArrow.setCenterPointY(0f)
            } else {
                val fraction: Float = (offset - showThreshold) / (1 - showThreshold)
                tvRecommend.alpha = fraction
                vLine.alpha = fraction
                ivArrow.setCenterPointY(fraction)
            }
        }

        /**
         * Text and line start transparent, so they stay hidden until onSlide first passes the
         * threshold.
         */
        init {
            ivArrow.setOnClickListener(this)
            tvRecommend.alpha = 0f
            vLine.alpha = 0f
        }
        /**
         * The arrow's selected state, set by onSlide, stands in for the sheet state: selected
         * collapses the sheet, otherwise it expands. Nothing happens when there is no sheet.
         */
        override fun onClick(view: View) {
            if (view == ivArrow) {
                if (ivArrow.isSelected) {
                    bottomSheetLayout?.collapse()
                } else {
                    bottomSheetLayout?.expand()
                }
            }
        }
    }

    inner class SettingViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val settingsIcon: ImageView

        /**
         * Below Lollipop the settings icon is hidden, which also removes its click target.
         */
        fun bind(position: Int) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                settingsIcon.visibility = View.GONE
            }
        }

        override fun onClick(view: View) {
            val context = itemView.context
            context.startActivity(Intent(itemView.context, ProxyFilterActivity::class.java))
        }

        /**
         * The gap is five icon widths subtracted from the full screen width and split into six,
         * e.g. (1080 - 5*160)/6 ≈ 46 px. It goes on the left for language "ar" and on the right
         * otherwise.
         */
        init {
            settingsIcon = itemView.findViewById(R.id.iv_launcher_setting)
            settingsIcon.setOnClickListener(this)
            val screenWidth = ScreenUtils.getScreenWidth(itemView.context)
            val spacing = (screenWidth - itemView.context.resources.getDimension(R.dimen.item_5_apps_icon_size) * 5) / 6
            val appContext = AppApplication.getAppContext()
            val language = LanguageManager.getInstance(appContext!!).getLanguage()
            if (language == "ar") {
                itemView.setPadding(spacing.toInt(), itemView.paddingTop, itemView.paddingStart, itemView.paddingBottom)
            } else {
                itemView.setPadding(itemView.paddingStart, itemView.paddingTop, spacing.toInt(), itemView.paddingBottom)
            }
        }
    }

    /**
     * Row at position 2 that renders either the current ad or a placeholder inside fl_ads.
     */
    inner class AdsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val parent: FrameLayout = itemView.findViewById(R.id.fl_ads)
        /**
         * The ad last rendered into parent; bind compares it with the incoming ad to choose
         * between a full show and a rebind.
         */
        private var boundAd: Ad? = null
        /**
         * Clears the holder's ad, the adapter's nativeAd and the placeholder type together. The
         * next bind of this row then shows nothing, and shouldLoadAd returns true.
         */
        private fun removeAd() {
            adPlaceholderType = -1
            boundAd?.destroy()
            boundAd = null
            nativeAd = null
            parent.removeAllViews()
        }

        /**
         * With no ad, placeholder types 2 and 3 both inflate the same video placeholder layout,
         * replacing any children. Every other type, including -1, just empties the frame.
         */
        fun bind(ad: Ad?) {
            if (ad == null) {
                if (adPlaceholderType != 2) {
                    if (adPlaceholderType == 3) {
                        if (parent.childCount > 0) {
                            parent.removeAllViews()
                        }
                        LayoutInflater.from(itemView.context).inflate(R.layout.layout_unified_ads4_video_placeholder1, parent, true)
                    } else {
                        if (parent.childCount > 0) {
                            parent.removeAllViews()
                        }
                    }
                    return
                }
                if (parent.childCount > 0) {
                    parent.removeAllViews()
                }
                LayoutInflater.from(itemView.context).inflate(R.layout.layout_unified_ads4_video_placeholder1, parent, true)
                return
            }
            // Type 0 is a native ad, which can be re-rendered into the existing view
            if (boundAd != ad || boundAd == null || boundAd!!.type() != 0) {
                // Any new ad, or any ad whose type is not 0, is handed to its own show, which
                // fills parent. This path returns without attaching a close listener here.
                boundAd = ad
                ad.show(parent, 9, showMedia = true, showCloseButton = true)
                return
            }
            // Rebinding the same native ad relies on the ad_view left by its earlier show. If that
            // view is missing, the ad is dropped entirely rather than shown again.
            val adView = parent.findViewById<View>(R.id.ad_view) as? UnifiedNativeAdView
            if (adView == null) {
                removeAd()
                return
            }
            AdViewRenderer.bindNativeAd(9, parent, adView, boundAd!!.getAd() as UnifiedNativeAd, false, null)
            val closeView: ImageView? = parent.findViewById(R.id.iv_ad_close)
            // Tapping close on a rebound native ad removes it through removeAd.
            closeView?.setOnClickListener { removeAd() }
        }

        fun onVisibilityChanged(visible: Boolean) {
            // Only hiding acts; becoming visible again does not restore the ad, which waits for
            // the next setNativeAd.
            if (!visible) {
                removeAd()
            }
        }

        init {
            // Side padding is the smaller of two values: the icon gap computed inside the content
            // width, and the fixed item margin. For example, 1080 px wide with 40 px content
            // padding and 160 px icons gives (1080 - 80 - 800)/6 ≈ 33. Against a 48 px margin that
            // yields 33.
            val paddingLeft = itemView.resources.getDimension(R.dimen.home_bottom_item_horizontal_margin)
            val screenWidth = ScreenUtils.getScreenWidth(itemView.context).toFloat()
            val spacing = (screenWidth
                    - itemView.context.resources.getDimension(R.dimen.launcher_content_padding_horizontal) * 2 - itemView.context.resources.getDimension(
                R.dimen.item_5_apps_icon_size) * 5) / 6
            val minSpacing = min(spacing, paddingLeft)
            itemView.setPadding(minSpacing.toInt(),
                itemView.paddingTop,
                minSpacing.toInt(),
                itemView.paddingBottom)
        }
    }

    fun getInstalledAppCount(): Int {
        return installedApps.size
    }

    fun shouldLoadAd(): Boolean {
        // Returns true whenever no ad is held. Otherwise it returns true only from the second call
        // after setNativeAd; the counter increments only when an ad exists. After setNativeAd the
        // first call gives false (count becomes 1), the next gives true.
        return nativeAd == null || adBindCount++ >= 1
    }

    fun getLoadedAd(): Ad? {
        return nativeAd
    }

    /**
     * Does nothing while the current list is empty. Otherwise it builds a new AppInfo per entry,
     * diffs by rows against the current list, and replaces the list reference before dispatching.
     */
    fun refreshData(data: List<AppInfo>) {
        if (installedApps.isEmpty()) {
            return
        }
        val newData = data.map { AppInfo(it) }.toMutableList()
        val diffResult = DiffUtil.calculateDiff(AppsDiffCallback(installedApps, newData))
        installedApps = newData
        diffResult.dispatchUpdatesTo(this)
    }

    fun setAdsVisible(visible: Boolean) {
        // Walks only attached children, so an ads row that is scrolled off keeps its ad.
        for (i in 0 until recyclerView.childCount) {
            val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))
            if (holder is AdsViewHolder) {
                holder.onVisibilityChanged(visible)
            }
        }
    }

    fun showAdPlaceholder(type: Int) {
        // The placeholder shows only while nativeAd is null, because onBindViewHolder passes
        // nativeAd to the ads row.
        adPlaceholderType = type
        notifyItemChanged(2)
    }

    fun onSlide(offset: Float, view: RecyclerView?) {
        // Looks at the first two attached children, not adapter positions 0 and 1. It animates
        // them only when they are the header and an app row, so once the list is scrolled past the
        // header, slides change nothing here.
        if (view == null || view.childCount < 2) return
        val firstHolder = view.getChildViewHolder(view.getChildAt(0))
        val secondHolder = view.getChildViewHolder(view.getChildAt(1))
        if (firstHolder is ArrowViewHolder) {
            firstHolder.onSlide(offset)
        }
        if (secondHolder is InstalledAppViewHolder) {
            secondHolder.onSlide(offset)
        }
    }

    fun setNativeAd(ad: Ad) {
        nativeAd = ad
        // The rebind is posted here and the counter is reset, so the next shouldLoadAd call
        // returns false.
        notifyItemChanged(2)
        adBindCount = 0
    }

    fun setData(newData: MutableList<AppInfo>) {
        // An empty list is ignored. The diff must be computed before the list is cleared, because
        // the callback reads the same installedApps instance.
        if (newData.isEmpty()) return
        val callback = AppsDiffCallback(installedApps, newData)
        val diffResult = DiffUtil.calculateDiff(callback)
        installedApps.clear()
        installedApps.addAll(newData)
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // App rows receive their position and compute their own slice of installedApps from it.
        when (getItemViewType(position)) {
            TYPE_ARROW -> (holder as ArrowViewHolder).bind(position)
            TYPE_ADS -> (holder as AdsViewHolder).bind(nativeAd)
            TYPE_SETTINGS -> (holder as SettingViewHolder).bind(position)
            else -> (holder as InstalledAppViewHolder).bind(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutId: Int = when (viewType) {
            TYPE_ARROW -> R.layout.item_launcher_arrow_recommended
            TYPE_ADS -> R.layout.item_launcher_ads
            TYPE_SETTINGS -> R.layout.item_launcher_using_proxy_apps
            else -> R.layout.item_apps
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return when (viewType) {
            TYPE_ARROW -> ArrowViewHolder(view)
            TYPE_ADS -> AdsViewHolder(view)
            TYPE_SETTINGS -> SettingViewHolder(view)
            else -> InstalledAppViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        // One row per five apps, rounded up, plus three fixed rows. For example, 12 apps give 3 +
        // 3 = 6 positions: header, apps 0-4, ad, settings, apps 5-9 and apps 10-14, where the last
        // three slots are empty.
        return ceil(installedApps.size / 5f).toInt() + 3
    }

    override fun getItemViewType(position: Int): Int {
        // Positions 0 to 3 return their own number as type. Position 1 is therefore TYPE_APPS, and
        // position 3 is settings.
        return if (position > 3) TYPE_APPS else position
    }

    /**
     * Works on rows, not apps, using the same row count as getItemCount; a null list counts as
     * empty.
     */
    class AppsDiffCallback(private val oldList: List<AppInfo>?,
                           private val newList: List<AppInfo>?) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return ceil((oldList?.size ?: 0) / 5f).toInt() + 3
        }

        override fun getNewListSize(): Int {
            return ceil((newList?.size ?: 0) / 5f).toInt() + 3
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // The arrow, ads and settings rows only match themselves
            if (oldItemPosition == TYPE_ARROW && newItemPosition == TYPE_ARROW) {
                return true
            }
            if (oldItemPosition == TYPE_ADS && newItemPosition == TYPE_ADS) {
                return true
            }
            // App rows match when they hold the same five apps
            return if (oldItemPosition == TYPE_SETTINGS && newItemPosition == TYPE_SETTINGS) {
                true
            } else if (oldItemPosition == TYPE_ADS || oldItemPosition == TYPE_ARROW || oldItemPosition == TYPE_SETTINGS || newItemPosition == TYPE_ADS || newItemPosition == TYPE_ARROW || newItemPosition == TYPE_SETTINGS) {
                false
            } else {
                // Mixing a fixed row with an app row was already rejected, so both positions here
                // are app rows.
                pageOf(oldList, oldItemPosition) == pageOf(newList, newItemPosition)
            }
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Matching rows have equal contents by definition. A row whose apps changed is
            // therefore reported as a different item, never as a change.
            return areItemsTheSame(oldItemPosition, newItemPosition)
        }

        private fun pageOf(list: List<AppInfo>?, position: Int): List<AppInfo?> {
            // Uses the same position-to-index mapping as InstalledAppViewHolder.bind and pads past
            // the list end with null. For example, position 4 of a 7-app list gives indices 5..9
            // and yields apps 5 and 6 followed by three nulls.
            val start = if (position == 1) 0 else (position - 3) * PAGE_SIZE
            return (start..start + 4).map { index -> if (index < (list?.size ?: 0)) list?.get(index) else null }
        }
    }

    /**
     * Row of five app slots; it owns the click-to-launch flow, including connecting first when
     * needed.
     */
    inner class InstalledAppViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val appNameViews = arrayOf<TextView>(itemView.findViewById(R.id.tv_app1),
            itemView.findViewById(R.id.tv_app2),
            itemView.findViewById(R.id.tv_app3),
            itemView.findViewById(R.id.tv_app4),
            itemView.findViewById(R.id.tv_app5)).toCollection(ArrayList())
        private val appIconViews = arrayOf<ImageView>(itemView.findViewById(R.id.iv_app1),
            itemView.findViewById(R.id.iv_app2),
            itemView.findViewById(R.id.iv_app3),
            itemView.findViewById(R.id.iv_app4),
            itemView.findViewById(R.id.iv_app5)).toCollection(ArrayList())
        /**
         * Reported with each click to LauncherAnalytics.
         */
        private var isFirstRow: Boolean = false
        /**
         * The slice this row last displayed; onClick resolves the tapped slot against it rather
         * than against installedApps.
         */
        private var currentApps: List<AppInfo?>? = null

        fun bind(position: Int) {
            // Position 1 starts at app 0 and position n ≥ 4 starts at (n - 3) * 5, so positions 2
            // and 3 are skipped in the app numbering.
            val startIndex = if (position == 1) 0 else (position - 3) * PAGE_SIZE
            isFirstRow = startIndex == 0
            if (startIndex != 0) {
                bindApps(startIndex)
            } else {
                bindFirstRow(startIndex)
            }
            for (appNameView in appNameViews) {
                // The first row's names start transparent while a sheet exists and is not
                // expanded; onSlide fades them in.
                val alpha = if (position == 1 && bottomSheetLayout != null && !bottomSheetLayout.isExpanded()) 0f else 1f
                appNameView.alpha = alpha
            }
        }

        fun onSlide(offset: Float) {
            // Only the row at adapter position 1 fades its names, reaching full opacity at offset
            // 0.1; offset 0.05 gives alpha 0.5.
            if (recyclerView.getChildAdapterPosition(itemView) == 1) {
                for (appNameView in appNameViews) {
                    appNameView.alpha = if (offset < 0.1) offset / 0.1f else 1f
                }
            } else {
                for (appNameView in appNameViews) {
                    appNameView.visibility = View.VISIBLE
                }
            }
        }

        fun bindApps(startIndex: Int) {
            // Slots past the end of installedApps become null, which leaves that name, icon and
            // background empty.
            val apps = (startIndex..startIndex + 4).map { index -> if (index < installedApps.size) installedApps[index] else null }
            currentApps = apps
            appNameViews.forEachIndexed { i, appNameView ->
                appNameView.text = apps[i]?.name
            }
            appIconViews.forEachIndexed { i, appIconView ->
                GlideApp.with(appIconView)
                    .load(apps[i])
                    .placeholder(if (apps[i] == null) 0 else R.drawable.ic_app_placeholder)
                    .transform(RoundedCorners(22))
                    .into(appIconView)
                if (apps[i] == null) {
                    appIconView.background = null
                } else {
                    appIconView.background = DrawableUtils.createRoundRectDrawable(appIconView.context, 14f, "#FAE9CD")
                }
            }
        }

        fun bindFirstRow(startIndex: Int) {
            // Delegates unchanged; the first row binds exactly like the others.
            bindApps(startIndex)
        }

        override fun onClick(view: View) {
            // The listener is set only on the five icons, so the index is 0 to 4.
            val index = appIconViews.indexOf(view)
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                // Empty slots or apps without a package name end the click silently, before
                // analytics.
                val apps = currentApps ?: return@launch
                val appInfo = apps[index] ?: return@launch
                val packageName = appInfo.packageName ?: return@launch
                val clickedApp = currentApps?.get(index)
                val isConnected: Boolean = MangoRepository.getInstance().connected
                val isConnecting: Boolean = MangoRepository.getInstance().connecting
                LauncherAnalytics.logAppClick(clickedApp!!, isConnected, isFirstRow)
                // Every branch first returns the list to the top and collapses the sheet.
                recyclerView.scrollToPosition(0)
                bottomSheetLayout?.collapse()
                var shownAd: Ad? = null
                if (isConnected) {
                    // Already connected: launch directly, waiting 300 ms if the sheet still
                    // reports expanded.
                    launchApp(packageName, bottomSheetLayout?.isExpanded() == true)
                    return@launch
                }
                if (isConnecting) {
                    // A connection is in progress, so this click joins the waiters instead of
                    // starting another connection.
                    pendingClickCount++
                    viewModel.setPendingActivation(false)
                    // Suspends until a Boolean result arrives. The flag is then set back to true
                    // if it is still false.
                    val connected = viewModel.getToggleChannel().receive()
                    if (!viewModel.isPendingActivation()) {
                        viewModel.setPendingActivation(true)
                    }
                    if (connected) {
                        // Launch the app once the ad shown after connecting is dismissed
                        val listener = object : Ad.AdListener() {
                            override fun onDismiss() {
                                super.onDismiss()
                                GlobalScope.launch(Dispatchers.Main) {
                                    launchApp(packageName, bottomSheetLayout?.isExpanded() == true)
                                }
                                shownAd?.removeListener(this)
                                shownAd = null
                            }
                        }
                        // shownAd holds the ad connectOnce returns, so the listener can unregister
                        // itself after the one dismissal that launches the app.
                        shownAd = viewModel.connectOnce(listener)
                    }
                    // Sends false once for each other counted click, waking the other waiters
                    // without a launch. They resume only after this coroutine resets the counter
                    // to 0, so their own repeat sends nothing.
                    repeat(pendingClickCount - 1) {
                        viewModel.getToggleChannel().offer(false)
                    }
                    pendingClickCount = 0
                    return@launch
                }
                // Once at least one connection has been made, a successful connection launches the
                // app directly, with no ad step.
                if (AppPreferences.getConnectCount() > 0) {
                    pendingClickCount++
                    viewModel.setPendingActivation(false)
                    launcherFragment.startConnecting(null, false)
                    val connected = viewModel.getToggleChannel().receive()
                    if (!viewModel.isPendingActivation()) {
                        viewModel.setPendingActivation(true)
                    }
                    val isExpanded = bottomSheetLayout?.isExpanded() == true
                    if (connected) {
                        launchApp(packageName, isExpanded)
                    }
                    repeat(pendingClickCount - 1) {
                        viewModel.getToggleChannel().offer(false)
                    }
                    pendingClickCount = 0
                    return@launch
                }
                val server = MemoryDataProvider.getSelectedServer()

                if (server != null && server.groupId == 2) {
                    // Connect to the normal server of the selected country instead
                    GlobalScope.launch(Dispatchers.IO) {
                        val selectedServer = MemoryDataProvider.getSelectedServer()
                        // Searches the fetched normal servers for one with the selected server's
                        // abbreviation. Without a match it falls back to startConnecting with no
                        // arguments.
                        val serversList = VpnManager.apiGetServers()
                        val normalServer = serversList?.normalServers?.firstOrNull { it.abbreviation == selectedServer?.abbreviation }
                        if (normalServer != null) {
                            viewModel.setPendingActivation(false)
                            // Country falls back from the server's abbreviation to the default
                            // country, then to "us".
                            val country = normalServer.abbreviation ?: MemoryDataProvider.getDefaultCountry()
                            launcherFragment.startConnecting(ConnectionConfig.Builder(4)
                                .country(country ?: "us")
                                .proxyHostMode(100)
                                .localDnsList(MemoryDataProvider.getLocalDnsList())
                                .isPremium(false)
                                .build())
                        } else {
                            launcherFragment.startConnecting()
                        }
                        // This branch does not change pendingClickCount. It neither counts itself
                        // among the waiters nor releases them.
                        val connected = viewModel.getToggleChannel().receive()
                        if (!viewModel.isPendingActivation()) {
                            viewModel.setPendingActivation(true)
                        }
                        if (connected) {
                            val listener = object : Ad.AdListener() {
                                override fun onDismiss() {
                                    super.onDismiss()
                                    GlobalScope.launch(Dispatchers.Main) {
                                        launchApp(packageName, bottomSheetLayout?.isExpanded() == true)
                                    }
                                    shownAd?.removeListener(this)
                                    shownAd = null
                                }
                            }
                            shownAd = viewModel.connectOnce(listener)
                        }
                    }
                    // The click coroutine ends here while the connection work continues in the
                    // GlobalScope coroutine.
                    return@launch
                }
                // The first connection from an idle state uses the same wait-and-release steps as
                // the connecting branch, but starts the connection itself.
                pendingClickCount++
                viewModel.setPendingActivation(false)
                launcherFragment.startConnecting(null, false)
                val connected = viewModel.getToggleChannel().receive()
                if (!viewModel.isPendingActivation()) {
                    viewModel.setPendingActivation(true)
                }
                if (connected) {
                    val listener = object : Ad.AdListener() {
                        override fun onDismiss() {
                            super.onDismiss()
                            GlobalScope.launch(Dispatchers.Main) {
                                launchApp(packageName, bottomSheetLayout?.isExpanded() == true)
                            }
                            shownAd?.removeListener(this)
                            shownAd = null
                        }
                    }
                    shownAd = viewModel.connectOnce(listener)
                }
                repeat(pendingClickCount - 1) {
                    viewModel.getToggleChannel().offer(false)
                }
                pendingClickCount = 0
            }
        }

        /**
         * Starts the package's launch activity and records the use with updateUsingCount only
         * after startActivity returns.
         */
        suspend fun launchApp(packageName: String, waitForCollapse: Boolean) {
            if (waitForCollapse) {
                // Gives the sheet's collapse 300 ms before the other app opens.
                delay(300)
            }
            val manager = AppApplication.getAppPackageManager()
            val launchIntent = manager?.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                try {
                    itemView.context.startActivity(launchIntent)
                    viewModel.updateUsingCount(packageName)
                } catch (e: Exception) {
                    // Only a missing activity or a missing permission produce a toast; any other
                    // exception is swallowed.
                    var message: String? = null
                    when (e) {
                        is ActivityNotFoundException -> message = "This app has been removed!"
                        is SecurityException -> message = "Please give us the permission to launch this app!"
                    }
                    if (message != null)
                        GlobalScope.launch(Dispatchers.Main) { Toast.makeText(itemView.context, message, Toast.LENGTH_SHORT).show() }
                }
            } else {
                // A package with no launch intent, or no package manager, shows a generic toast.
                Toast.makeText(itemView.context, "Cannot launch this app!", Toast.LENGTH_SHORT).show()
            }
        }

        init {
            for (v in appIconViews) {
                v.setOnClickListener(this)
            }
            // Padding uses the same min-of-gap-and-margin rule as the ads row, so app and ad rows
            // line up.
            val mPaddingHorizontal = itemView.resources.getDimension(R.dimen.home_bottom_item_horizontal_margin)
            val mScreenWidth = ScreenUtils.getScreenWidth(itemView.context).toFloat()
            val mContentWidth = mScreenWidth - itemView.context.resources.getDimension(R.dimen.launcher_content_padding_horizontal) * 2
            val mHSpace = (mContentWidth - itemView.context.resources.getDimension(R.dimen.item_5_apps_icon_size) * 5) / 6
            val padding = min(mHSpace, mPaddingHorizontal).toInt()
            itemView.setPadding(padding,
                itemView.paddingTop,
                padding,
                itemView.paddingBottom)
        }
    }
}
