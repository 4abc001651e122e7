/*
 * Keeps the device's launchable apps, each with a per-app proxy flag and a usage count, in a
 * database-backed list, and publishes two LiveData views of it: the full list and a filtered list
 * without apps flagged notUsingProxy. Construction starts a background coroutine that scans
 * installed launcher activities and reads saved rows at the same time. It shows saved or
 * placeholder data first, then reconciles installed against saved apps and publishes again. Later
 * calls change the in-memory list and the database together, addressing rows by the package name's
 * hashCode, which is also the id each scanned AppInfo gets.
 */
package app.home

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.analysis.AnalysisRepository
import app.data.AppPreferences
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.datasource.db.AppDatabase
import com.miderex.mangovpn.datasource.db.entity.AppInfoEntity
import com.miderex.mangovpn.home.model.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Locale

/**
 * analysisRepository receives the name-to-package map of installed apps once the first scan
 * finishes.
 */
class AppsRepository(private val analysisRepository: AnalysisRepository) {
    companion object {
        val TAG = AppsRepository::class.java.simpleName

        /**
         * Shared instance, built on the first getInstance call; building it also starts the
         * background load in init.
         */
        private var instance: AppsRepository? = null
        /**
         * Order matters: UsedTimeComparator ranks never-used apps found here by their index, ahead
         * of every other never-used app.
         */
        private val browserPackages = arrayListOf(
            "com.android.chrome", "com.google.android.youtube", "com.whatsapp", "com.UCMobile.intl",
            "com.uc.browser.en", "com.facebook.katana", "com.facebook.lite", "com.tencent.ig",
            "com.opera.mini.native", "com.opera.browser", "jp.konami.pesam", "com.instagram.android",
            "com.facebook.messenger", "com.imo.android.imoim", "com.android.browser",
            "com.google.android.apps.maps", "com.twitter.android"
        )

        /**
         * Mutable at runtime: loadInstalledApps appends newly detected packages and hides every
         * package listed here, so the list grows for the life of the process.
         */
        private val torrentPackages = arrayListOf(
            "com.delphicoder.flud.paid",
            "com.foossi.bitcloud",
            "com.frostwire.android",
            "com.kexmon.bittorent",
            "com.hrsali.movies.browser",
            "com.biglybt.android.client",
            "idm.internet.download.manager",
            "lt.yts",
            "com.amnis",
            "com.content.magnetsearch",
            "com.content.magnetsearch",
            "idm.internet.download.manager.plus",
            "com.asterisklab.tornado",
            "com.AndroidA.DroiDownloader",
            "com.technoxyz.android",
            "com.haris.ali.moviedownloader",
            "movie.tvshow.details",
            "com.yts.latest_movies",
            "org.itsasoftware.dast",
            "com.siberianwildapps.tapeer",
            "idm.internet.download.manager.adm.lite",
            "reminder.todo.list.com",
            "com.techbii.seedr",
            "net.yupol.transmissionremote.app",
            "org.equeim.tremotesf",
            "com.fahad.ali.movies",
            "org.transdroid.lite",
            "org.freedownloadmanager.fdm",
            "org.jsp.wide",
            "com.kevinforeman.nzb360",
            "mx.yts.sabinapp.yify",
            "app1337xfree.movies.tvseries.music.free.app.nw",
            "org.viento.breeze",
            "org.acestream.media",
            "com.resilio.sync",
            "cn.rootvip.download",
            "org.viento.probreeze",
            "com.emilcodes.yts_browser",
            "com.gianlu.aria2app",
            "com.ytsmoviedownload.moviedownloader",
            "com.movie.skd.downloader",
            "com.ss.video",
            "com.portcase.player.android",
            "com.movie.hd.movies",
            "org.acestream.media.atv",
            "com.masterwok.shrimplesearch",
            "app.no.ytsnoads",
            "com.neogb.rtac",
            "com.tutor93.tovplay",
            "movie.show.moviedownloader",
            "free.freemovies.moviedownloader.yts",
            "com.uzbeckyi.gambit",
            "nl.timkatgert.nzbmanager",
            "com.rsa.transgui",
            "com.kexmon.theMovieApp",
            "com.flowapp.tvmagnet",
            "demo.magnet.glitter",
            "com.rsa.transguip",
            "com.gbsoft.transmission",
            "com.downloadmanager.moviedownloader",
            "com.sg.moviesindex",
            "cili.niao.search.bt.ci.li",
            "com.redhat.movie_downloader",
            "com.flowapp.tvmagnet2",
            "com.horizonhigh.webseriesdownloader",
            "com.efs.movietime",
            "com.sancel.vlmediaplayer",
            "com.revolgenx.lemillion",
            "Bitport.io",
            "io.bitport.app",
            "topl.app.player.android",
            "com.logiclooper.idm",
            "com.rubycell.apps.internet.download.manager",
            "com.skaytouch.skydownloader",
            "idm.full.free",
            "com.appybuilder.ideaberry0.tolink",
            "it.emrc.android",
            "com.internet.delivered",
            "com.ap.transmission.btc",
            "com.box.video.downloader",
            "org.dkf.jmule",
            "org.dkfsoft.AndroidMuleFree",
            "org.dkfsoft.AMule",
            "org.anacletus.geted2k",
            "com.devwom.amldonkey",
            "org.genux.muledroid",
            "zerolab.android.pdown",
            "com.delphicoder.flud",
            "com.vuze.android.remote",
            "com.haris.coding.muvi",
            "com.dv.adm", "com.mediaget.android", "uk.ac.cam.cl.emule"
        )

        /**
         * The second null check inside the lock means that threads racing past the first check
         * still create only one repository.
         */
        fun getInstance(): AppsRepository {
            if (instance == null) {
                synchronized(AppsRepository::class.java) {
                    if (instance == null) {
                        instance = AppsRepository(AnalysisRepository.instance())
                    }
                }
            }
            return instance!!
        }

        /**
         * Returns the live list itself, so callers also see packages added by later scans.
         */
        fun getTorrentPackagesList(): ArrayList<String> {
            return torrentPackages
        }

        /** Saved apps the user set to go through the VPN (not bypassing it). */
        fun disabledPackages(): List<String> =
            getInstance().getSavedApps()?.filter { it.notUsingProxy == false }?.mapNotNull { it.packageName } ?: emptyList()
    }

    /**
     * Result of the latest installed-app scan; it stays null until the init job finishes, and
     * methods that read it do nothing before then.
     */
    private var apps: List<AppInfo>? = null
    private val appsLiveData: MutableLiveData<List<AppInfo>> = MutableLiveData()
    private val filteredAppsLiveData: MutableLiveData<List<AppInfo>> = MutableLiveData()
    /**
     * Packages first classified as hidden during a scan; init saves them to preferences as the
     * list's toString form, such as "[a, b]", and then clears them.
     */
    private var newPackages: ArrayList<String> = arrayListOf()

    /**
     * Lazy, so the database opens on first use inside the IO coroutine; the application context
     * must be non-null by then.
     */
    private val databaseLazy = lazy {
        AppDatabase.getInstance(AppApplication.getAppContext()!!)
    }

    private val sortComparator = UsedTimeComparator.INSTANCE

    init {
        GlobalScope.launch(Dispatchers.IO) {
            // Child job runs the scan alongside the database read below; every later use of apps
            // waits for it with join.
            val job = launch {
                apps = loadInstalledApps()

                if (newPackages.isNotEmpty()) {
                    AppPreferences.setFilterApps(newPackages.toString())
                    newPackages.clear()
                }

                // Null names and packages become "unknown", and duplicate labels collapse to the
                // last one. The stdlib toMap returns a LinkedHashMap only for two or more pairs,
                // so with zero or one app the cast gives null.
                analysisRepository.logAllApps(
                    apps?.map { (it.name ?: "unknown") to (it.packageName ?: "unknown") }
                        ?.toMap() as? HashMap<String, Any>
                )
            }

            // Set when the table was just seeded from the scan, so the add/remove sync below is
            // skipped.
            var freshlyLoaded = false
            var savedApps: List<AppInfo>? = getDatabaseInstance().inDao().loadAll()?.map { AppInfo(it) }
            if (savedApps.isNullOrEmpty()) {
                // Nothing stored yet: show placeholders and wait for the installed apps
                runBlocking {
                    // runBlocking holds this IO thread until both the placeholder post on Main and
                    // the scan job are complete.
                    launch(Dispatchers.Main) {
                        appsLiveData.value = createPlaceholderApps()
                        filteredAppsLiveData.value = createPlaceholderApps()
                    }
                    // The scan must finish first, because on first run the scan result becomes the
                    // saved list.
                    job.join()
                    savedApps = apps
                    freshlyLoaded = true
                    // Seeds the empty table so later launches take the saved-data path.
                    getDatabaseInstance().inDao().insertAll(apps?.map { AppInfoEntity(it) })
                }
            }

            // Filtered list from saved flags, for example saved A (notUsingProxy true) and B
            // (false) give a filtered list holding only B.
            var filteredApps = savedApps?.let { list ->
                filterApps(list, list.filter { it.notUsingProxy == true }.map { it.packageName })
            }
            // Passes true when no saved app is flagged and false when the saved list is null.
            setHasNotUsingProxy(savedApps?.none { it.notUsingProxy == true } ?: false)

            // First real publish, from stored data, possibly before the scan has finished.
            launch(Dispatchers.Main) {
                appsLiveData.value = savedApps!!
                filteredAppsLiveData.value = filteredApps!!
            }
            // Sync and flag merging below need the scan result.
            if (!job.isCompleted) job.join()

            if (!freshlyLoaded) {
                // Sync the stored apps with the installed ones
                val savedPackages = savedApps?.map { it.packageName }
                val installedPackages = apps?.map { it.packageName }
                val addedApps = ArrayList<AppInfo>()
                val removedApps = ArrayList<AppInfo>()
                // Apps installed but not yet stored are inserted and recorded as added.
                apps?.filter { savedPackages == null || !savedPackages.contains(it.packageName) }?.forEach {
                    getDatabaseInstance().inDao().insert(AppInfoEntity(it))
                    addedApps.add(it)
                }
                // Stored apps that are no longer installed are deleted and recorded as removed.
                savedApps?.filter { installedPackages == null || !installedPackages.contains(it.packageName) }
                    ?.forEach {
                        getDatabaseInstance().inDao().delete(AppInfoEntity(it))
                        removedApps.add(it)
                    }
                // Added apps go to the end without re-sorting. For example, saved [A, B] with
                // installed [B, C] gives [B, C]; new apps also join the filtered list because
                // scanned apps start unflagged.
                savedApps = savedApps?.filter { !removedApps.contains(it) }?.toMutableList()
                    ?.apply { addAll(addedApps) }
                filteredApps = filteredApps?.filter { !removedApps.contains(it) }?.toMutableList()
                    ?.apply { addAll(addedApps) }
                // Stored rows are rebuilt from entities, so icons are copied from the scanned app
                // with the same package name.
                savedApps?.forEach { app -> app.icon = apps?.find { it.packageName == app.packageName }?.icon }
                filteredApps?.forEach { app -> app.icon = apps?.find { it.packageName == app.packageName }?.icon }
            }

            // Packages still shown in the filtered list count as going through the proxy.
            val enabledPackages = filteredApps?.mapNotNull { it.packageName }
            // Each scanned app takes its stored usage count and is flagged notUsingProxy when it
            // is missing from the filtered list; enabledPackages being null leaves every app
            // unflagged.
            apps?.forEach { app ->
                app.usedTime = savedApps?.find { it.packageName == app.packageName }?.usedTime ?: app.usedTime
                app.notUsingProxy = enabledPackages != null && !enabledPackages.contains(app.packageName)
            }
            // Writes the merged usage counts and flags back for every scanned app.
            getDatabaseInstance().inDao().insertAll(apps?.map { AppInfoEntity(it) })

            // Second publish, after the sync with installed apps.
            launch(Dispatchers.Main) {
                appsLiveData.value = savedApps!!
                filteredAppsLiveData.value = filteredApps!!
            }
        }
    }

    fun setHasNotUsingProxy(hasNotUsingProxy: Boolean) {
    }

    /**
     * Returns true only when both arguments are non-null and the transaction did not throw;
     * exceptions are swallowed and give false. Only database rows change, addressed by package
     * hashCode; the in-memory list and LiveData stay as they are.
     */
    fun updateNotUsingProxy(notUsingProxy: Boolean?, packageNames: List<String>?): Boolean {
        var updated = false
        if (notUsingProxy != null && packageNames != null) {
            try {
                getDatabaseInstance().runInTransaction {
                    getDatabaseInstance().inDao()
                        .setNotUsingProxy(notUsingProxy, packageNames.map { it.hashCode() })
                }
                updated = true
            } catch (e: Exception) {
            }
        }
        return updated
    }

    /**
     * runInTransaction runs on the caller's thread; a null usedTime stays null. updateFilteredApps
     * uses postValue, so this can be called off the main thread.
     */
    fun incrementUsedTime(packageName: String) {
        getDatabaseInstance().runInTransaction {
            getDatabaseInstance().inDao().increment(packageName.hashCode())
            apps?.find { it.packageName == packageName }?.apply { usedTime = usedTime?.plus(1) }
            updateFilteredApps()
        }
    }

    /**
     * Five references to one empty entry, shown as rows while loading; the empty package name
     * makes isLaunchable return true for them.
     */
    fun createPlaceholderApps(): List<AppInfo> {
        val placeholder = AppInfo(0, null, "", "", false, 0)
        return listOf(placeholder, placeholder, placeholder, placeholder, placeholder)
    }

    /**
     * Without a package manager the result is an empty list.
     */
    fun loadInstalledApps(): List<AppInfo> {
        val pm = AppApplication.getAppPackageManager()
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        if (pm != null) {
            val packages = pm.queryIntentActivities(
                mainIntent, 0
            )?.filterNot {
                // This app's own launcher entry is left out.
                it.activityInfo.packageName == AppApplication.getAppContext()?.packageName
            }?.map {
                // The id is the package name's hashCode, matching the DAO calls. An activity icon
                // of 0 falls back to the application icon.
                AppInfo(
                    it.activityInfo.packageName.hashCode(),
                    if (it.activityInfo.icon == 0) it.activityInfo.applicationInfo.icon else it.activityInfo.icon,
                    it.activityInfo.applicationInfo.loadLabel(pm).toString(),
                    it.activityInfo.packageName,
                    false,
                    0
                )
            }?.filterNot { it ->
                // VPN, torrent and download clients are hidden and remembered as torrent packages
                if (it.name?.contains("vpn", ignoreCase = true) == true || it.name?.contains(
                        "torr",
                        ignoreCase = true
                    ) == true || it.packageName?.contains(
                        "vpn",
                        ignoreCase = true
                    ) == true || it.packageName?.contains("torr", ignoreCase = true) == true
                    || it.packageName?.contains(
                        "download",
                        ignoreCase = true
                    ) == true
                ) {
                    // For example, a package named x.vpnclient matches "vpn", so it is appended to
                    // torrentPackages and newPackages once and then hidden.
                    if (!torrentPackages.contains(it.packageName)) {
                        it.packageName?.let { packageName ->
                            torrentPackages.add(packageName)
                            if (!newPackages.contains(packageName)) newPackages.add(packageName)
                        }
                    }
                    true
                } else {
                    // Apps without a matching keyword are hidden only if they are already in
                    // torrentPackages.
                    torrentPackages.contains(it.packageName)
                }
            }

            if (packages != null) return packages
        }
        return emptyList()
    }

    fun getAppsLiveData(): LiveData<List<AppInfo>> {
        return appsLiveData
    }

    /**
     * Reads the database on the caller's thread and builds fresh AppInfo objects separate from the
     * in-memory list.
     */
    fun getSavedApps(): List<AppInfo>? {
        return getDatabaseInstance().inDao().getAll()?.map { AppInfo(it) }
    }

    fun observeApps(): LiveData<List<AppInfo>> = getAppsLiveData()
    fun observeFilteredApps(): LiveData<List<AppInfo>> = getFilteredLiveData()

    fun getFilteredLiveData(): LiveData<List<AppInfo>> {
        return filteredAppsLiveData
    }

    /**
     * Any exception from the lookup counts as not launchable.
     */
    fun isLaunchable(packageName: String): Boolean {

        if (packageName == "") return true

        val launchIntent = try {
            AppApplication.getAppPackageManager()?.getLaunchIntentForPackage(packageName)
        } catch (e: Exception) {
            null
        }

        return launchIntent != null
    }

    /**
     * Rebuilds the filtered view from in-memory flags; postValue allows calls from background
     * threads.
     */
    fun updateFilteredApps() {
        filteredAppsLiveData.postValue(apps?.let {
            filterApps(it, it.filter { app -> app.notUsingProxy == true }.map { app -> app.packageName })
        })
    }

    /**
     * Sets notUsingProxy exactly for the listed packages. setValue requires the main thread, and a
     * null list unflags every app and publishes an empty filtered list.
     */
    fun applyNotUsingProxy(filterApps: List<String>?) {
        apps?.forEach { it.notUsingProxy = filterApps?.contains(it.packageName) == true }
        filteredAppsLiveData.value = apps?.let {
            filterApps(
                it, filterApps
            )
        }
    }

    /**
     * A null filter list gives an empty result. The result is up to five apps ordered by
     * UsedTimeComparator, followed by every kept app sorted by name, so the top five appear twice;
     * seven kept apps give twelve entries.
     */
    fun filterApps(apps: List<AppInfo>?, filterApps: List<String?>?): List<AppInfo>? {
        return apps?.filter { filterApps != null && !filterApps.contains(it.packageName) }?.let { filteredApps ->
            val latestApps = filteredApps.sortedWith(sortComparator).take(5)
            val remainingApps = filteredApps.sortedWith(NameComparator()).toMutableList()
            latestApps + remainingApps
        }
    }

    fun onCleared() {
    }

    /**
     * Used apps come first, by descending count: counts 3 and 7 return 4, so the app with 7 sorts
     * first. Never-used apps in browserPackages follow by their index, then others by uppercase
     * name; a null first name compares as equal.
     */
    class UsedTimeComparator : Comparator<AppInfo> {
        companion object {
            val INSTANCE = UsedTimeComparator()
        }

        override fun compare(app1: AppInfo, app2: AppInfo): Int {
            val app1UsedTime = app1.usedTime ?: 0
            val app2UsedTime = app2.usedTime ?: 0

            if (app1UsedTime == 0 && app2UsedTime > 0) return 1
            if (app1UsedTime > 0 && app2UsedTime == 0) return -1

            if (app1UsedTime > 0 && app2UsedTime > 0) {
                return app2UsedTime - app1UsedTime
            }

            val app1Index = browserPackages.indexOf(app1.packageName)
            val app2Index = browserPackages.indexOf(app2.packageName)

            return if (app1Index >= 0 && app2Index == -1) -1 else if (app1Index == -1 && app2Index >= 0) 1 else if (app1Index >= 0 && app2Index >= 0) app1Index - app2Index else {
                app1.name?.uppercase(Locale.ENGLISH)?.compareTo(app2.name?.uppercase(Locale.ENGLISH) ?: "") ?: 0
            }
        }

    }

    /**
     * Casts both arguments to AppInfo, so it only works on AppInfo lists; compareValues puts null
     * names first.
     */
    class NameComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int = compareValues(
            (a as AppInfo).name?.uppercase(Locale.ENGLISH), (b as AppInfo).name?.uppercase(Locale.ENGLISH)
        )
    }

    /**
     * Every database access in this class goes through here, opening the database on first call.
     */
    fun getDatabaseInstance(): AppDatabase = databaseLazy.value
}
