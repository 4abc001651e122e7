/*
 * Shows the installed apps in a RecyclerView inside an enclosing BottomSheetLayout, and drives ad
 * display, a letter side bar and VPN connection starts from that list. onCreateView keeps the
 * inflated root. onViewCreated then finds the ancestor sheet, registers the list and ad-position
 * observers, applies the collapsed visual state and wires the sheet listeners. Sheet slide offsets
 * fade and shift the header and side bar through onSlideOffset. startConnecting writes package
 * lists into VpnManager settings on a background dispatcher before connecting, or shows a failure
 * dialog when no network is up.
 */
package app.home2

import app.sidebar.LauncherAppsAdapter
import app.ads.AdsRepository
import app.analysis.AnalysisRepository
import android.animation.FloatEvaluator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.base.BaseFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.datasource.db.AppDatabase
import com.miderex.mangovpn.home.HomeViewModel
import com.miderex.mangovpn.home.model.AppInfo
import com.miderex.mangovpn.widget.BottomSheetLayout
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.VpnManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miderex.mangovpn.widget.SideBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.net.NetworkRepository
import app.home.MangoRepository
import app.data.MemoryDataProvider
import settings.AppSettings
import java.util.Locale

/**
 * 应用列表
 */
class LauncherFragment : BaseFragment(), BottomSheetLayout.SlideListener {

  /**
   * Assigned in onCreateView; findBottomSheet walks up from its parent, so that walk must not run
   * before the view is inflated.
   */
  private lateinit var root: View

  /**
   * Stays null when no ancestor is a BottomSheetLayout, and every sheet call below is then skipped
   * through safe calls.
   */
  private var bottomSheet: BottomSheetLayout? = null

  private var adapter: LauncherAppsAdapter? = null

  private val viewModel: HomeViewModel by activityViewModels { viewModelFactory }

  /**
   * Receives ad positions from AdsRepository, and a placeholder is placed only while the sheet is
   * collapsed.
   */
  private val scrollObserver = Observer<Int> { position ->
    if (bottomSheet?.isCollapsed() == true) {
      adapter?.showAdPlaceholder(position)
    }
  }

  private val appsObserver =
      object : Observer<List<AppInfo>> {
        // A null list is ignored. The first list creates the adapter, a list whose size equals the
        // adapter's installed count goes to refreshData, and any other size goes to setData.
        override fun onChanged(appInfoList: List<AppInfo>?) {
          appInfoList?.let {
            if (adapter == null) {
              adapter = LauncherAppsAdapter(this@LauncherFragment, appInfoList.toMutableList(), viewModel, bottomSheet, rv_apps!!)
              rv_apps?.adapter = adapter
            } else if (adapter?.getInstalledAppCount() == appInfoList.size) {
              adapter?.refreshData(appInfoList.toMutableList())
            } else {
              adapter?.setData(appInfoList.toMutableList())
            }
            // 侧边字母索引：按名称排序后查找对应位置
            val sortedApps = appInfoList.drop(5).sortedBy { app -> app.name?.uppercase(Locale.ENGLISH) }
            // The listener is replaced on every list change, so it always searches the latest
            // sortedApps.
            sideBar?.setLetterChangedListener { letter ->
              val position = when (letter) {
                "↑" -> 0
                "#" -> {
                  // With names starting with a letter at indices 0..9 of 14 entries, lastIndex
                  // moves from 9 to 10, giving 10/5+4 = 6. If no name starts with a letter, -1
                  // becomes 0 whenever the list is non-empty, so -1 results only for an empty
                  // list.
                  var lastIndex = sortedApps.indexOfLast { app ->
                    val name = app.name
                    name != null && Regex("^[a-zA-Z].*").matches(name)
                  }
                  if (lastIndex + 1 < sortedApps.size) {
                    ++lastIndex
                  }
                  if (lastIndex == -1) -1 else lastIndex.div(5) + 4
                }
                else -> {
                  val firstIndex = sortedApps.indexOfFirst { app ->
                    app.name?.uppercase(Locale.ENGLISH)?.startsWith(letter) == true
                  }
                  // If "C" first appears at index 7, the target is 7/5+4 = 5; a letter with no
                  // match yields -1 and no scroll.
                  if (firstIndex != -1) firstIndex.div(5) + 4 else -1
                }
              }
              if (position != -1) {
                (rv_apps?.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
                  val offset =
                      context?.resources?.getDimension(R.dimen.launcher_item_arrow_height_plus_hide_height)?.toInt() ?: 0
                  // The item is placed this dimension's distance below the top edge, or at the top
                  // edge when there is no context.
                  layoutManager.scrollToPositionWithOffset(
                      position,
                      offset
                  )
                }
              }
            }
            sideBar?.setTextView(tv_side_bar_indicator)
          }
        }
      }

  /** bottom sheet是否打开 */
  private var sheetOpened: Boolean = false

  private val floatEvaluator = FloatEvaluator()

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The layout manager is set before observeViewModel so the adapter is attached to a
    // RecyclerView that can already lay out.
    rv_apps?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

    findBottomSheet()
    observeViewModel()

    resources.getDimension(R.dimen.launcher_content_padding_horizontal)
    topHideHeight = resources.getDimension(R.dimen.launcher_top_hide_height)
    // Must follow the topHideHeight assignment: offset 0 gives header alpha 0.2, a shift of the
    // full topHideHeight, and a hidden side bar.
    onSlideOffset(0f)
    // bottom sheet
    setupBottomSheet()
  }

  /**
   * Read by onSlideOffset, and stays 0 until onViewCreated sets it.
   */
  private var topHideHeight = 0f

  // The views kotlinx.android.synthetic gave (fragment_launcher).
  private val rv_apps get() = view?.findViewById<RecyclerView>(R.id.rv_apps)
  /**
   * Each access runs findViewById again and yields null before the view exists or after it is
   * destroyed.
   */
  private val sideBar get() = view?.findViewById<SideBar>(R.id.sideBar)
  private val tv_side_bar_indicator get() = view?.findViewById<TextView>(R.id.tv_side_bar_indicator)
  private val top_hide_layout get() = view?.findViewById<View>(R.id.top_hide_layout)

  /**
   * Any restored scroll position is overridden by a jump to the first item.
   */
  override fun onViewStateRestored(savedInstanceState: Bundle?) {
    super.onViewStateRestored(savedInstanceState)
    val layoutManager = rv_apps?.layoutManager
    if (layoutManager is LinearLayoutManager) {
      layoutManager.scrollToPositionWithOffset(0, 0)
    }
  }

  private fun findBottomSheet() {
    var parent: ViewParent? = root.parent
    while (parent != null) {
      if (parent is BottomSheetLayout) {
        bottomSheet = parent
        break
      }
      parent = parent.parent
    }
  }

  private fun setupBottomSheet() {
    // While connecting or while pendingFlag is set, a drag collapses the sheet, sets statusFlag to
    // true and is refused.
    bottomSheet?.setActionListener(object : BottomSheetLayout.DragGate {
      override fun isTouchAllowed(): Boolean {
        if (MangoRepository.getInstance().connecting || viewModel.pendingFlag.get()) {
          bottomSheet?.collapse()
          viewModel.statusFlag.value = true
          return false
        }
        return true
      }
    })
    bottomSheet?.setOpenListener(object : BottomSheetLayout.OpenStateListener {
      override fun onCollapsed() {
        viewModel.showAdsFlag.postValue(true)
      }

      // Closing the sheet also resets the list to its first item.
      override fun onOpenStateChanged(open: Boolean) {
        if (!open) {
          rv_apps?.layoutManager?.let { layoutManager ->
            if (layoutManager is LinearLayoutManager) {
              layoutManager.scrollToPositionWithOffset(0, 0)
            }
          }
        }
        // Transitions are judged against the previous sheetOpened, so a repeated state is neither
        // an open nor a close.
        val openChanged = !sheetOpened && open
        val closeChanged = sheetOpened && !open
        if (openChanged) {
          // 打开
          adapter?.setAdsVisible(true)
        } else if (closeChanged) {
          adapter?.setAdsVisible(false)
        }
        sheetOpened = open
        // Ad visibility is toggled before this check, but ad loading and tracking run only when
        // adsEnabled is true.
        if (viewModel.adsEnabled.value != true) return

        if (openChanged) {
          // 广告是否展示
          var currentAd = adapter?.getLoadedAd()
          // 当前是否需要显示广告
          if (adapter?.shouldLoadAd() == true) {
            // A prepared ad is shown at once; otherwise a placeholder at -1 is shown and a load
            // starts unless one is already running.
            val prepared = AdsRepository.getInstance().takePreparedAd()
            if (prepared != null) {
              adapter?.setNativeAd(prepared)
              currentAd = prepared
            } else {
              adapter?.showAdPlaceholder(-1)
              if (!AdsRepository.getInstance().isAdLoading()) {
                AdsRepository.getInstance().loadAd()
              }
            }
          }
          if (!AppSettings.isAnalyticsDisabled()) {
            // 埋点的广告位置
            val position = currentAd?.getType() ?: -1
            // 打开列表页时，统计广告状态
            AnalysisRepository.getInstance().trackAdEvent(
                9,
                position,
                currentAd?.getLocation()
            )
          }
        } else {
          // Every call that is not an opening transition pauses the ad, repeated closes included.
          AdsRepository.getInstance().pauseAd()
        }
      }
    })
  }

  fun scrollToTop() {
    rv_apps?.smoothScrollToPosition(0)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
  }

  override fun onSlideOffset(slideOffset: Float) {
    bottomSheet?.setClipToOutline(true)
    bottomSheet?.updateSlideOffset(slideOffset)
    adapter?.onSlide(slideOffset, rv_apps)
    // Alpha runs linearly from 0.2 to 0.95, so offset 0.5 gives 0.575.
    val topHideAlpha = floatEvaluator.evaluate(slideOffset, 0.2f, 0.95f)
    top_hide_layout?.alpha = topHideAlpha
    top_hide_layout?.translationY = topHideHeight * (1 - slideOffset)
    // With threshold 0.5, offset 0.75 gives (0.75-0.5)/0.5 = 0.5 alpha; below 0.5 the side bar is
    // gone.
    val sideBarAlpha = (slideOffset - sideBarThreshold) / (1 - sideBarThreshold)
    if (slideOffset < sideBarThreshold) {
      sideBar?.visibility = View.GONE
    } else {
      sideBar?.visibility = View.VISIBLE
      sideBar?.alpha = sideBarAlpha
    }
  }

  /**
   * sideBar 能启用的阈值
   */
  private var sideBarThreshold = 0.5f

  /** 选择不使用代理的app */
  suspend fun setNotUseProxyApps() {
    withContext(Dispatchers.IO) {
      // Falls back to the application context, and exits without changing any setting when both
      // are null.
      val context = this@LauncherFragment.context ?: AppApplication.ctx() ?: return@withContext
      val dbList = AppDatabase.getDatabase(context).getAppInfoDao().getAllAppInfo()?.mapNotNull { model ->
        model.packageName
      }
      // Database packages are added in place to the repository's shared list, and contains keeps
      // duplicates out.
      val globalList = MangoRepository.getInstance().launchableAppPackages
      dbList?.forEach { pkg ->
        if (!globalList.contains(pkg)) globalList.add(pkg)
      }
      VpnManager.changeVpnProxySetting(globalList, false)
      VpnManager.changeVpnSmoothCasting(MemoryDataProvider.getLogConfig() ?: false)
    }
  }

  fun startConnecting(config: ConnectionConfig? = null, isPremium: Boolean = false) {
    if (NetworkRepository.isAnyNetworkConnected()) {
      // setNotUseProxyApps suspends until its IO work ends, so proxy settings are applied before
      // connect is called.
      GlobalScope.launch(MemoryDataProvider.executorDispatcher) {
        setNotUseProxyApps()
        if (AppApplication.ctx() != null) {
          (activity?.supportFragmentManager?.findFragmentByTag(
              HomeFragment::class.java.simpleName
          ) as? HomeFragment)?.apply {
            // HomeFragment is looked up by its class simple name as the tag, and its
            // isConfirmShown is set to isPremium.
            isConfirmShown = isPremium
          }
          if (config == null) {
            // Without a config, the connection uses the cached random country, or "us" when there
            // is none.
            VpnManager.connect(AppApplication.ctx()!!, ConnectionConfig.Builder(4).country(MemoryDataProvider.getCachedRandomCountry() ?: "us")
                    .proxyHostMode(100)
                    .localDnsList(MemoryDataProvider.getPsnDomains())
                    .isPremium(isPremium)
                    .build())
          } else {
            VpnManager.connect(AppApplication.ctx()!!, config)
          }
        }
      }
    } else {
      // With no network, false goes to the toggle channel and the dialog is shown on the main
      // dispatcher while the caller waits.
      viewModel.getToggleChannel().offer(false)
      runBlocking(Dispatchers.Main.immediate) {
        ConnectionFailDialogFragment.create(context?.getString(R.string.dialog_connection_fail_content2))
            .show(childFragmentManager, ConnectionFailDialogFragment.tag)
      }
    }
  }

  private fun observeViewModel() {
    // These observers are not tied to the view lifecycle; onDestroy removes them.
    viewModel.installedApps.observeForever(appsObserver)
    AdsRepository.getInstance().adPosition().observeForever(scrollObserver)
  }

  override fun onCreateView(
          inflater: LayoutInflater,
          container: ViewGroup?,
          savedInstanceState: Bundle?
  ): View? {
    root = inflater.inflate(R.layout.fragment_launcher, container, false)
    return root
  }

  override fun onDestroy() {
    super.onDestroy()
    viewModel.installedApps.removeObserver(appsObserver)
    AdsRepository.getInstance().adPosition().removeObserver(scrollObserver)
  }

  companion object {
    fun newInstance() = LauncherFragment()
  }
}
