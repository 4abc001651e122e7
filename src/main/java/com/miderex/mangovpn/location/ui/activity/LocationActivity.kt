/*
 * Hosts a two-page ViewPager of server lists, a free page and a premium page, linked to a
 * TabLayout, and feeds them server data from LocationViewModel. onCreate reuses fragments the
 * FragmentManager restored under pager tags or creates new ones. setupTabs then wires the tabs,
 * pager, buttons and ad listeners, and loadData registers a forever-observer on the network server
 * source. Selecting the second tab picks a premium status from connection state, the selected
 * server's group and which ads are loaded, then logs a code. onDestroy detaches the observer and
 * drops the fragment references.
 */
package com.miderex.mangovpn.location.ui.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ads.Ad
import app.ads.AdsRepository
import app.analysis.AnalysisRepository
import app.base.BaseFragment
import common.ViewIds
import app.data.MemoryDataProvider
import app.home.MangoRepository
import app.location.LocationViewModel
import adapter.LocationViewHolder
import app.servers.ui.FreeServersFragment
import app.servers.ui.PremiumServersFragment
import com.free.vpn.mango.proxy.unblock.R
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.material.tabs.TabLayout
import com.miderex.mangovpn.base.BaseActivity
import com.miderex.mangovpn.widget.CountDownBar
import com.miderex.sdk.exposed.model.ServersList
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class LocationActivity : BaseActivity() {

    class ServersSnapshot(val list: ServersList?)
    class AdLoadError(val code: Int)

    /**
     * Free-servers page, either restored from the FragmentManager after recreation or created in
     * onCreate; nulled in onDestroy.
     */
    private var firstFragment: FreeServersFragment? = null
    /**
     * Page to open on first creation, read from the "currentItem" intent extra; stays 0 when a
     * saved state exists.
     */
    private var initialTab = 0
    private val viewModelLazy = ViewModelLazy(LocationViewModel::class, { viewModelStore }, { viewModelFactory })
    /**
     * Cancelled before each relaunch in loadData so an earlier load coroutine does not keep
     * running beside the new one.
     */
    private var loadJob: Job? = null
    private val viewModel: LocationViewModel
        get() = viewModelLazy.value

    object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View) {

        }
    }

    /**
     * Walks each page view in the pager and takes its rv_select_location list. It returns the
     * cdb_progress bar of the first attached LocationViewHolder that has one, or null when the
     * pager, lists or rows are absent.
     */
    private fun findCountDownBar(): CountDownBar? {
        val vp = findViewById<ViewPager?>(ViewIds.viewPager)
        val card = mutableListOf<RecyclerView>()
        for (i in 0 until (vp?.childCount ?: 0)) card += vp!!.getChildAt(i).findViewById<RecyclerView>(R.id.rv_select_location)
        return card.firstNotNullOfOrNull {
            for (j in 0 until it.childCount) {
                val vh = it.getChildViewHolder(it.getChildAt(j))
                if (vh is LocationViewHolder) {
                    // Returning from the lambda at the first match stops the search, so later rows
                    // and later lists are not checked.
                    vh.itemView.findViewById<CountDownBar>(R.id.cdb_progress)?.let { card -> return@firstNotNullOfOrNull card }
                }
            }
            null
        }
    }

    private var secondFragment: PremiumServersFragment? = null
    /**
     * observeForever has no lifecycle owner, so removeServersObserver captures the source and
     * observer pair to detach them in onDestroy.
     */
    private var serversObserver: Observer<ServersList?>? = null
    private var removeServersObserver: (() -> Unit)? = null

    /**
     * FragmentPagerAdapter stores the page at position 1 under this tag; used when secondFragment
     * is null.
     */
    fun findSecondFragment(): PremiumServersFragment? {
        return supportFragmentManager.findFragmentByTag(makeSwitcherTag(R.id.viewPager, 1)) as? PremiumServersFragment
    }

    private fun setupTabs() {

        val tabLayout = findViewById<TabLayout>(ViewIds.tabLayout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {

                val vp = findViewById<ViewPager>(ViewIds.viewPager)
                vp.currentItem = tab?.position ?: 0
                if (tab?.position == 1) {
                    val connected = MangoRepository.getInstance().isConnected()
                    val group = MemoryDataProvider.getSelectedServer()?.groupId == 2
                    val fragment = secondFragment ?: findSecondFragment()

                    // Connected to a group 2 server: status 1, log code 5 if the fragment is
                    // attached, and skip all ad checks and the logging below.
                    if (connected && group) {
                        fragment?.updateStatus(1)
                        if (fragment?.activity != null) AnalysisRepository.instance.logCode(5)
                        return

                    }

                    val sceneAdLoaded = AdsRepository.instance.hasLoadedSceneAd()
                    // Premium ads are preloaded only when no scene ad is ready and the connection
                    // is to a server outside group 2.
                    if (!sceneAdLoaded && connected && !group) AdsRepository.instance.preloadPremiumAds()

                    // A loaded scene ad wins over a connect ad: status 1, else 2, else the
                    // fragment's status is left unchanged.
                    if (sceneAdLoaded) {
                        fragment?.updateStatus(1)
                    } else if (AdsRepository.instance.hasLoadedConnectAd()) {
                        fragment?.updateStatus(2)
                    }

                    // Log which state the premium tab was shown in
                    fragment?.let {
                        if (it.activity != null) {
                            if (fragment?.selectedCount == 1) {
                                AnalysisRepository.instance.logCode(3)
                            } else {
                                // Trace: selectedCount 1 logs 3; otherwise a GONE layout logs 1, a
                                // VISIBLE text view logs 2, and anything else logs 4.
                                if (findViewById<ConstraintLayout?>(ViewIds.constraintLayout)?.visibility == View.GONE) {
                                    AnalysisRepository.instance.logCode(1)
                                } else {
                                    if (findViewById<TextView?>(ViewIds.textView)?.visibility == View.VISIBLE) {
                                        AnalysisRepository.instance.logCode(2)
                                    } else {
                                        AnalysisRepository.instance.logCode(4)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        val vp = findViewById<ViewPager>(ViewIds.viewPager)
        // Page swipes select the matching tab, and the tab listener above sets the pager item,
        // keeping both in step.
        vp.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        // Only the shown page reaches RESUMED. getItem is called only when no fragment exists
        // under the pager tag, so the fragments list must be filled before this runs.
        vp.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = fragments.size
            override fun getItem(position: Int): Fragment = fragments[position]
        }
        // Set after the adapter exists so the index falls inside the two pages.
        findViewById<ViewPager>(ViewIds.viewPager).currentItem = initialTab

        val ivNav = findViewById<ImageView>(ViewIds.ivNav)
        // Lets the icon flip in right-to-left layouts.
        ivNav.drawable?.isAutoMirrored = true

        val ivRefresh = findViewById<ImageView>(ViewIds.ivRefresh)
        ivRefresh.drawable?.isAutoMirrored = true

        ivNav.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // When connected, an interstitial for scene 12 is requested before finishing;
                // otherwise the activity just finishes.
                if (MangoRepository.getInstance().isConnected()) {
                    AdsRepository.instance.showInterstitialForScene(null, 12)
                    finish()
                } else finish()
            }
        })

        ivRefresh.setOnClickListener(EmptyClickListener)
        // Needs the fragments list already filled, since it looks pages up by index.
        attachAdListeners()
    }



    /**
     * Set when a reward is earned and read and reset on dismissal, so one reward leads to at most
     * one countdown.
     */
    private var dismissRewarded: Boolean = false

    private val adListener = object : Ad.RewardListener {

        override fun onAdShown() {
            TAG
        }

        override fun onAdFailed(errorCode: Int) {
            TAG
            AdLoadError(errorCode)
        }

        override fun onUserEarnedReward(rewardItem: RewardItem) {
            dismissRewarded = true
        }

        override fun onAdDismissed() {
            TAG
            // Sends whether a reward was earned before this dismissal; the flag is cleared
            // afterwards so a later dismissal without reward sends false.
            viewModel.getLoadingChannel().offer(dismissRewarded)
            if (dismissRewarded) {
                dismissRewarded = false
                // The bar found may be null when no location row is attached.
                CountDownBar.startCountDown(findCountDownBar(), 60)
            }
        }
    }

    /**
     * Index 0 holds the free page and index 1 the premium page; filled in onCreate and emptied in
     * onDestroy.
     */
    private val fragments = ArrayList<BaseFragment>()

    private fun loadData() {

        loadJob?.cancel()
        loadJob = viewModel.viewModelScope.launch {
            observeServers()
        }
    }

    // Tag under which FragmentPagerAdapter stores its fragments
    private fun makeSwitcherTag(viewId: Int, itemId: Long): String {
        return "android:switcher:$viewId:$itemId"
    }

    private fun observeServers() {

        serversObserver = Observer<ServersList?> {
            TAG
            ServersSnapshot(it)
            viewModel.getServersChannel().offer(it)
            viewModel.getServersChannel().offer(it)
        }

        // Fragments get the view model before observing starts, so they are already waiting if
        // LiveData delivers a held value during observeForever.
        attachViewModel()
        val source = viewModel.getAllServersFromNet(this)
        val observer = serversObserver!!
        source.observeForever(observer)
        removeServersObserver = { source.removeObserver(observer) }
    }

    /**
     * getOrNull and the safe casts turn each call into a no-op when the list is short or a page
     * has another type.
     */
    private fun attachAdListeners() {
        (fragments.getOrNull(0) as? FreeServersFragment)?.setRewardListener(adListener)
        (fragments.getOrNull(1) as? PremiumServersFragment)?.setDismissCallback(adListener)
    }

    private fun attachViewModel() {
        (fragments.getOrNull(0) as? FreeServersFragment)?.waitForNetCities(viewModel)
        (fragments.getOrNull(1) as? PremiumServersFragment)?.waitForNetCities(viewModel)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(true)
        setContentView(R.layout.activity_location)
        // After recreation the FragmentManager has re-added the pager fragments under their tags;
        // reusing them keeps the adapter list and the shown fragments the same instances.
        if (savedInstanceState != null) {
            firstFragment = supportFragmentManager.findFragmentByTag(makeSwitcherTag(R.id.viewPager, 0)) as? FreeServersFragment
            secondFragment = supportFragmentManager.findFragmentByTag(makeSwitcherTag(R.id.viewPager, 1)) as? PremiumServersFragment
        } else {
            initialTab = intent.getIntExtra("currentItem", 0)
        }
        if (firstFragment == null) firstFragment = FreeServersFragment()
        if (secondFragment == null) secondFragment = PremiumServersFragment()
        // Order matters: fragments first, then setupTabs for the adapter and listeners, then
        // loadData.
        fragments.add(firstFragment!!)
        fragments.add(secondFragment!!)
        setupTabs()
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the forever-observer, which otherwise stays registered after the activity is
        // gone.
        removeServersObserver?.invoke()
        removeServersObserver = null
        serversObserver = null
        firstFragment = null
        secondFragment = null
        fragments.clear()
        findViewById<TabLayout>(ViewIds.tabLayout).clearOnTabSelectedListeners()
    }


    /**
     * Guards against a second back event starting another interstitial while the first is handled;
     * reset once finish is called.
     */
    private val backPressHandled = AtomicBoolean(false)

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When connected, back is always consumed here, even when the guard is already taken. The
        // activity finishes, and the exit animation is suppressed if an interstitial was returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && MangoRepository.getInstance().isConnected()) {
            if (backPressHandled.compareAndSet(false, true)) {
                val inter = AdsRepository.instance.showInterstitialForScene(null, 12)
                finish()
                if (inter != null) {
                    overridePendingTransition(0, 0)
                }
                backPressHandled.set(false)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    companion object
}
