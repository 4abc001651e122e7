/*
 * Shows the apps in a four-column grid with a letter side bar and lets the user choose which apps
 * bypass the VPN proxy. The activity-scoped ProxyFilterViewModel feeds two LiveData streams.
 * AppListObserver sorts the apps by name, gives them to ProxyAppAdapter and records the currently
 * bypassed packages as the saved baseline in savedPackageNames. onProxyAllChanged enables the save
 * button only when at least five apps still use the proxy and the bypassed set differs from that
 * baseline. Saving runs commitProxyChanges, then updateNotUsingProxyAsync, which persists through
 * the ViewModel and then updates VpnManager, the baseline and analytics on the main thread.
 */
package proxy.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ProxyAppAdapter
import app.analysis.AnalysisRepository
import app.base.BaseFragment
import app.rating.LoadingFragment2
import app.ui.GridSpacingItemDecoration
import app.util.ObjectFormatter
import app.viewmodel.ProxyFilterViewModel
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.home.model.AppInfo
import com.miderex.mangovpn.widget.SideBar
import com.miderex.sdk.exposed.VpnManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

class ProxyFilterFragment : BaseFragment() {
    /**
     * The owner is the host activity, so other fragments of the same activity that ask for this
     * ViewModel share its state.
     */
    private val viewModel: ProxyFilterViewModel by viewModels({ requireActivity() }, { viewModelFactory })
    /**
     * The default does nothing, so only instances built by newInstance update the select-all
     * button when a new app list arrives.
     */
    var proxyAllChangedListener: ((Boolean) -> Unit) = {}
    private lateinit var root: View
    /**
     * Name-sorted entries exactly as the observer received them; they are used for the analytics
     * counts and passed to the ViewModel as the full list.
     */
    private var sortedApps: List<AppInfo>? = null
    /**
     * The list given to the adapter, so the notUsingProxy flags read when saving are the ones the
     * user has just toggled.
     */
    private var appList: List<AppInfo>? = null
    /**
     * Sorted package names of the bypassed apps as last loaded or saved. commitProxyChanges and
     * onProxyAllChanged compare the current selection against it.
     */
    private var savedPackageNames: List<String?>? = null
    private var progressDialog: LoadingFragment2? = null

    companion object {
        fun newInstance(): ProxyFilterFragment {
            val f = ProxyFilterFragment()
            f.proxyAllChangedListener = f::onProxyAllChanged
            return f
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rv_proxy_filter_apps_list).also {
            val gridLayoutManager = GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)
            it.layoutManager = gridLayoutManager

            // Example: a 1080 px screen, a 60 px side bar and 200 px items give 220 px left over;
            // if dp(5) returns 15, spacing is 205 / 4 = 51.25, which is truncated to 51.
            val screenWidth = ObjectFormatter.screenWidth(context)
            val totalItemWidth =
                screenWidth - (context?.resources?.getDimension(R.dimen.proxy_filter_side_bar_width) ?: 0f) -
                        4 * (context?.resources?.getDimension(R.dimen.proxy_filter_list_height) ?: 0f)
            val spacing = (totalItemWidth - ObjectFormatter.dp(requireContext(), 5f)) / 4.0f

            it.addItemDecoration(GridSpacingItemDecoration(4, spacing.toInt(), true))
        }

        view.findViewById<SideBar>(R.id.side_bar).also {
            val indicator: TextView = view.findViewById(R.id.tv_side_bar_indicator)
            it.textView = indicator
        }
        view.findViewById<TextView>(R.id.tv_select_all).also {
            it.setOnClickListener {
                // The state read before the toggle is passed both to the ViewModel and to
                // onProxyAllChanged, which sets the button to its negation again.
                val selected = it.isSelected
                viewModel.setAllSelected(selected)
                it.isSelected = !selected
                onProxyAllChanged(selected)
            }
        }
        view.findViewById<TextView>(R.id.tv_select_save).also {
            it.isSelected = false
            it.setOnClickListener {
                // The button acts as enabled only while selected; onProxyAllChanged and the save
                // callback are what set that state.
                if (it.isSelected) {
                    commitProxyChanges()
                    AnalysisRepository.instance.logSource("proxy_save")
                }
            }
        }
        observeApps()
        AnalysisRepository.instance.logEventName("proxy_list")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_proxy_filter, container, false)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun observeApps() {
        viewModel.getAppsLiveData().observe(viewLifecycleOwner, Observer<List<AppInfo>> {
            savedPackageNames = it?.map { it.packageName }
        })

        viewModel.getAppsWithState().observe(viewLifecycleOwner, AppListObserver())
    }

    private fun commitProxyChanges() {
        logTrace()

        // Apps with a null flag fall into the enabled list here, but onProxyAllChanged counts only
        // an explicit false.
        val disabledApps = appList?.filter { it.notUsingProxy == true }
                ?.sortedWith(Comparator { o1, o2 -> compareValues(o1.packageName, o2.packageName) })

        val enabledApps = appList?.filter { it.notUsingProxy != true }
                ?.sortedWith(Comparator { o1, o2 -> compareValues(o1.packageName, o2.packageName) })

        val keys = appList?.filter { it.notUsingProxy == true }?.map { it.packageName }
                ?.sortedWith(Comparator { o1, o2 -> compareValues(o1, o2) })

        val savedNames = savedPackageNames?.sortedWith(Comparator { o1, o2 -> compareValues(o1, o2) })

        // Comparison is element by element on the sorted lists, so the order in which apps were
        // ticked does not matter. If both lists are null, nothing is saved.
        val changed = keys != savedNames

        if (changed) {
            updateNotUsingProxyAsync(disabledApps, enabledApps, sortedApps)
        }
    }

    private fun onProxyAllChanged(selected: Boolean) {
        val selectAll = requireView().findViewById<TextView>(R.id.tv_select_all)
        selectAll.isSelected = !selected

        // The five-app minimum is checked here for the button state and again in
        // updateNotUsingProxyAsync before saving.
        val count = appList?.count { it.notUsingProxy == false } ?: 0

        if (count < 5) {
            requireView().findViewById<TextView>(R.id.tv_at_least_5_apps)
                    .visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_select_save)
                    .isSelected = false
        } else {
            requireView().findViewById<TextView>(R.id.tv_at_least_5_apps)
                    .visibility = View.INVISIBLE

            val keys = appList?.filter { it.notUsingProxy == true }?.map { it.packageName }
                    ?.sortedWith(Comparator { o1, o2 -> compareValues(o1, o2) })

            val savedNames = savedPackageNames?.sortedWith(Comparator { o1, o2 -> compareValues(o1, o2) })

            requireView().findViewById<TextView>(R.id.tv_select_save)
                    .isSelected = keys != savedNames
        }
    }

    /**
     * The callback can arrive on any thread, so the work after saving is moved to
     * Dispatchers.Main. The view is read with view?. because it may already be gone.
     */
    private fun updateNotUsingProxyAsync(chosenDisabledApps: List<AppInfo>?,
                                         chosenEnabledApps: List<AppInfo>?,
                                         allApps: List<AppInfo>?) {
        val count = chosenEnabledApps?.size ?: 0
        if (count < 5) {
            Toast.makeText(context, "At Least 5 apps should use proxy!!", Toast.LENGTH_SHORT).show()
        } else {
            val newFragment = LoadingFragment2.newInstance()
            newFragment.show(parentFragmentManager, LoadingFragment2.getTag())

            progressDialog = newFragment
            progressDialog?.setLoadingText(getString(R.string.proxy_list_saving))

            viewModel.updateNotUsingProxy(chosenDisabledApps, chosenEnabledApps, allApps) { success ->
                GlobalScope.launch(Dispatchers.Main) {
                    logTrace()
                    if (success) {
                        val packageNames = chosenDisabledApps?.mapNotNull { it.packageName }
                                ?.sortedWith(Comparator { o1, o2 -> compareValues(o1, o2) })

                        // packageNames is copied into a MutableList before it is passed to
                        // VpnManager.
                        val set = mutableListOf<String>()
                        packageNames?.let { set.addAll(it) }
                        VpnManager.changeVpnProxySetting(set, true)
                        viewModel.saveBypassed(packageNames)
                        // Moving the baseline means that saving the same selection again counts as
                        // unchanged.
                        savedPackageNames = packageNames
                    }
                    // Runs whether the save succeeded or not. Example: 40 apps with 3 saved as
                    // bypassed logs false and 37.
                    viewModel.getAnalysis().logGlobalProxyChange(savedPackageNames?.isEmpty() == true,
                            sortedApps?.let { it.size - (savedPackageNames?.size ?: 0) } ?: 0
                    )

                    // At least five entries reach this point, so toMap returns a LinkedHashMap and
                    // the HashMap cast succeeds. Apps that share a name keep only the last
                    // package.
                    val selectApps = chosenEnabledApps?.map {
                        Pair(it.name ?: "unknown",
                                it.packageName ?: "unknown")
                    }
                            ?.toMap() as? HashMap<String, Any>
                    viewModel.getAnalysis().logGlobalProxyList(selectApps)

                    val saveButton = view?.findViewById<TextView>(R.id.tv_select_save)
                    // After a failure the button stays enabled so the user can retry.
                    saveButton?.isSelected = !success


                    if (success) {
                        progressDialog?.showSuccess("Saved")
                    } else {
                        progressDialog?.showFailed("Save failed")
                    }
                }
            }
        }
    }

    inner class AppListObserver : Observer<List<AppInfo>?> {

        /**
         * The list arrives on every emission; each one replaces the adapter and resets the
         * baseline from the incoming flags.
         */
        override fun onChanged(t: List<AppInfo>?) {
            t?.let { appList ->
                val sortedByName = appList.sortedWith(Comparator { o1, o2 ->
                    compareValues(o1.name.toString().uppercase(Locale.ENGLISH),
                            o2.name.toString().uppercase(Locale.ENGLISH)
                    )
                })

                sortedApps = sortedByName

                // Each entry is rebuilt through AppInfo(it), and the adapter edits these entries
                // rather than the ones kept in sortedApps.
                this@ProxyFilterFragment.appList = sortedByName.map { AppInfo(it) }

                requireView().findViewById<RecyclerView>(R.id.rv_proxy_filter_apps_list).also { rv ->
                    rv.adapter = ProxyAppAdapter(this@ProxyFilterFragment.appList!!, this@ProxyFilterFragment, viewModel, rv)
                }

                // The baseline is rebuilt in the same sorted form that commitProxyChanges compares
                // against.
                savedPackageNames = this@ProxyFilterFragment.appList?.filter { it.notUsingProxy == true }
                        ?.map { it.packageName }
                        ?.sortedWith(Comparator { o1, o2 -> compareValues(o1, o2) })


                //更新selectAll的状态
                this@ProxyFilterFragment.proxyAllChangedListener.invoke(sortedApps?.size == sortedApps?.count { it.notUsingProxy == false })


                // Set key changed listener
                requireView().findViewById<SideBar>(R.id.side_bar).setLetterChangedListener { key ->
                    var index = -1
                    // Because names are compared in upper case and digits sort before letters, "#"
                    // jumps to the entries after the last name that starts with a Latin letter.
                    when (key) {
                        "↑" -> {
                            index = 0
                        }
                        "#" -> {

                            sortedByName.indexOfLast {
                                "^[a-zA-Z].*".toRegex().containsMatchIn(it.name ?: "")
                            }.also {
                                // Example: for Alpha, Beta and a non-Latin name, the last letter
                                // match is 1, so the scroll goes to 2. If there are no letter
                                // names, -1 + 1 gives 0. If the list is empty, the index stays -1.
                                if (it + 1 < appList.size) {
                                    index = it + 1
                                } else {
                                    index = it
                                }
                            }
                        }
                        else -> {
                            // Finds the first name starting with the letter.
                            index = sortedByName.indexOfFirst {
                                // A null name never matches. A key that no name starts with leaves
                                // the index at -1, so nothing scrolls.
                                it.name?.uppercase(Locale.ENGLISH)
                                        ?.startsWith(key)
                                        ?: false
                            }
                        }
                    }

                    // GridLayoutManager extends LinearLayoutManager, so this cast succeeds for the
                    // grid set in onViewCreated.
                    if (index != -1) {
                        (view?.findViewById<RecyclerView>(R.id.rv_proxy_filter_apps_list)?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(index, 0)
                    }
                }
            }
        }
    }
}

/** Logs the calling method, to follow the save flow. */
private fun logTrace() {
    // Frame 0 is logTrace itself, so frame 1 is the method that called it. An empty string is
    // logged if that frame is missing.
    android.util.Log.d("ProxyFilterFragment", Throwable().stackTrace.getOrNull(1)?.methodName ?: "")
}
