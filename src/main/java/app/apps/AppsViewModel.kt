/*
 * Feeds the per-app proxy screen from AppsRepository and passes the select-all choice on to the
 * list adapter. Saving takes two steps. First, updateNotUsingProxy writes the true and false flags
 * to the database on an IO thread and reports through its callback. Then saveBypassed hands the
 * bypassed package names to the repository. The analysis repository is only held and handed out by
 * getAnalysis.
 */
package app.apps

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.analysis.AnalysisRepository
import app.home.AppsRepository
import com.miderex.mangovpn.home.model.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The per-app proxy list: the launcher apps with their notUsingProxy state, the select-all switch,
 * and saving which apps bypass the VPN.
 */
class AppsViewModel(
    application: Application,
    private val appsRepository: AppsRepository,
    private val analysisRepository: AnalysisRepository
) : AndroidViewModel(application) {

    /**
     * Copies each list the repository emits. As a MediatorLiveData, it follows its source only
     * while it has an active observer.
     */
    private val appsWithState = MediatorLiveData<List<AppInfo>?>().apply {
        addSource(appsRepository.getAppsLiveData()) { value = it }
    }

    fun getAppsLiveData(): LiveData<List<AppInfo>> = appsRepository.getAppsLiveData()

    fun getAppsWithState(): LiveData<List<AppInfo>?> = appsWithState

    private val allSelectedLiveData = MutableLiveData<Boolean>()

    // The list adapter observes this and sets notUsingProxy = !selected on the rows it shows.
    val allSelected: LiveData<Boolean> = allSelectedLiveData

    /**
     * selected is the select-all button's state before the click: a selected button puts every
     * app back on the proxy, an unselected one takes every app off it.
     */
    fun setAllSelected(selected: Boolean) {
        allSelectedLiveData.value = selected
    }

    /**
     * Writes the flags to the database off the main thread and reports whether both writes
     * went through.
     */
    fun updateNotUsingProxy(
        disabledApps: List<AppInfo>?,
        enabledApps: List<AppInfo>?,
        allApps: List<AppInfo>?,
        callback: (Boolean) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            // Packages with a null name are dropped, and a null list is written as an empty one.
            // The disabled apps are written before the enabled ones.
            val disabled = appsRepository.updateNotUsingProxy(true, disabledApps?.mapNotNull { it.packageName } ?: emptyList())
            val enabled = appsRepository.updateNotUsingProxy(false, enabledApps?.mapNotNull { it.packageName } ?: emptyList())
            // The callback runs on the IO thread, so a caller must switch to the main thread
            // before touching views. It gets true only when both writes report success.
            callback(disabled && enabled)
        }
    }

    // Called on the main thread once the database holds the new list.
    fun saveBypassed(packageNames: List<String>?) {
        appsRepository.applyNotUsingProxy(packageNames)
    }

    fun getAnalysis(): AnalysisRepository = analysisRepository
}
