/*
 * Shows the free server list from the activity-shared LocationViewModel and covers it with a
 * LoadingFragment until data is shown. Data arrives through waitForNetCities, which stores one
 * ServersList from the view model's channel. The list is then built in whichever step runs second:
 * waitForNetCities if the view already exists, or refreshList from onViewCreated. Both paths
 * create the FreeServersAdapter once and call updateServers afterwards, then showContent removes
 * the loading overlay after a short delay. Choosing a city or the auto-select header stores cached
 * flags, returns the city as the activity result and finishes the activity.
 */
package app.servers.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ads.Ad
import app.analysis.AnalysisRepository
import app.base.BaseFragment
import app.data.MemoryDataProvider
import app.home2.HomeFragment
import app.location.LocationViewModel
import app.location.adapter.FreeServersAdapter
import app.res.ViewIds
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.sdk.exposed.model.ServersList
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

class FreeServersFragment : BaseFragment() {

    private lateinit var root: View
    /**
     * Overlay placed in fl_content. It is set back to null after showContent removes it, so a
     * later showContent finds nothing to remove.
     */
    var loadingFragment: LoadingFragment? = null
    /**
     * Pending overlay removal. Each showContent call cancels the previous one, so only the latest
     * delay runs.
     */
    private var showJob: Job? = null

    /**
     * Scoped to the activity, so this fragment and its adapter share the instance the activity and
     * its other fragments use.
     */
    private val viewModelDelegate: LocationViewModel by activityViewModels {
        getViewModelFactory()
    }

    private var serversAdapter: FreeServersAdapter? = null
    /**
     * Set once the channel delivers. Until then refreshList returns without touching the list.
     */
    var dataLoaded: Boolean = false
    /**
     * Becomes true at the end of onViewCreated and tells waitForNetCities whether the RecyclerView
     * can already be filled.
     */
    private var viewCreated = false

    /**
     * Last list received. If the channel delivers null, no adapter is built.
     */
    private var servers: ServersList? = null

    /**
     * The adapter receives the value held when it is created, so this must be set before the list
     * is first built.
     */
    private var callback: Ad.RewardListener? = null

    class SelectedCityHolder(val city: CityAndServersVo2?)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_free_server, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the list is set up, so the overlay covers the screen while data is missing.
        attachLoadingFragment(savedInstanceState)
        val rvSelectLocation: RecyclerView = view.findViewById(ViewIds.rv_select_location)
        rvSelectLocation.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val headerItem = view.findViewById<RelativeLayout>(ViewIds.rl_auto_select)
        headerItem.setOnClickListener {
            // An auto-select entry makes onItemClick store the vip flag as true.
            val selectedCity = CityAndServersVo2.createAutoSelect(null, false)
            onItemClick(selectedCity)
            AnalysisRepository.getInstance().logEventName("server_auto")
        }
        viewCreated = true
        // Builds the list now if data already arrived. Otherwise waitForNetCities builds it when
        // the data comes.
        refreshList()
    }

    fun setRewardListener(callback: Ad.RewardListener) {
        this.callback = callback
    }

    private fun attachLoadingFragment(savedInstanceState: Bundle?) {
        // Only on a fresh start. After recreation the fragment manager restores the overlay, so it
        // is looked up by tag instead.
        if (savedInstanceState == null && activity != null) {
            val viewPager = view?.findViewById<ViewPager>(ViewIds.view_pager)
            if (viewPager != null && viewPager.visibility == View.VISIBLE) {
                view?.findViewById<ViewPager>(ViewIds.view_pager)?.visibility = View.GONE
            }
            if (loadingFragment == null) {
                loadingFragment = LoadingFragment()
            }
            val fragment: LoadingFragment = loadingFragment!!
            // replace removes any fragment currently in fl_content before adding the overlay.
            requireActivity().supportFragmentManager
                .beginTransaction()
                .replace(R.id.fl_content, fragment, fragment.simpleName2)
                .commit()
            if (viewPager != null && viewPager.visibility == View.GONE) {
                view?.findViewById<ViewPager>(ViewIds.view_pager)?.visibility = View.VISIBLE
            }
        } else if (loadingFragment == null) {
            loadingFragment = activity?.supportFragmentManager
                ?.findFragmentByTag(LoadingFragment::class.java.simpleName) as? LoadingFragment
        }
    }

    private fun refreshList() {
        if (!dataLoaded) {
            return
        }
        val servers = servers ?: return
        var adapter = serversAdapter
        // The adapter is created on the first call only. Later calls pass the new list to
        // updateServers.
        if (adapter == null) {
            adapter = FreeServersAdapter(
                servers, requireActivity(),
                parentFragmentManager, callback,
                viewModelDelegate, this,
                0
            ) { city -> onItemClick(city) }.also { serversAdapter = it }
            requireView().findViewById<RecyclerView>(ViewIds.rv_select_location).adapter = adapter
        } else {
            adapter.updateServers(servers)
        }
        showContent()
    }

    fun showContent() {
        if (activity == null) {
            return
        }
        // Without this cancel, two quick calls could run two removals.
        showJob?.cancel()
        showJob = viewModelDelegate.viewModelScope.launch {
            // Keep the loading view for a short random time before removing it.
            delay(500 + Random.nextInt(300).toLong())
            val fragment = loadingFragment ?: return@launch
            fragment.stopLoading()
            // Allowing state loss lets the removal commit even if the delay ends after the
            // activity saved its state.
            fragment.activity?.supportFragmentManager?.beginTransaction()?.remove(fragment)?.commitAllowingStateLoss()
            loadingFragment = null
        }
    }

    fun waitForNetCities(viewModel: LocationViewModel) {
        viewModel.viewModelScope.launch {
            // Suspends until the channel delivers, then handles that single element. The coroutine
            // runs in the view model's scope, not the view's.
            val result = viewModel.getServersChannel().receive()
            servers = result
            dataLoaded = true
            // If the view is not ready yet, the data is only stored and onViewCreated's
            // refreshList builds the list later.
            if (viewCreated) {
                val srv = result
                    ?: return@launch
                var adapter = serversAdapter
                if (adapter != null) {
                    adapter.updateServers(srv)
                } else {
                    adapter = FreeServersAdapter(
                        srv, requireActivity(),
                        parentFragmentManager, callback,
                        viewModel, this@FreeServersFragment,
                        0
                    ) { city -> onItemClick(city) }.also { serversAdapter = it }
                    view?.findViewById<RecyclerView>(ViewIds.rv_select_location)?.adapter = adapter
                }
                showContent()
            }
        }
    }

    fun onItemClick(city: CityAndServersVo2?) {
        HomeFragment.setSelectedTab(0)
        // The flag is true for null or auto-select and false for a specific city.
        val vip = city == null || city.isAutoSelect
        MemoryDataProvider.setCachedVipFlag(vip)
        MemoryDataProvider.setCachedStatusFlag(false)
        activity?.let { activity ->
            val result = Intent()
            result.putExtra("city", city)
            SelectedCityHolder(city)
            // The result is set before finish so the caller receives the city under the "city"
            // extra.
            activity.setResult(Activity.RESULT_OK, result)
        }
        activity?.finish()
    }
}
