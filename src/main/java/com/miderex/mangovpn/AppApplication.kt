/*
 * Sets up the app process and holds the state it shares. In the main process, onCreate first
 * initializes preferences, config, the VPN SDK and its listeners. It then runs ads init, the
 * server pre-test, attribution and notification setup on a background coroutine. Other processes
 * only create the cache and, on API 28+, set a WebView data directory suffix. The companion object
 * holds the application context, system services looked up lazily, foreground flags fed by
 * ProcessLifecycleOwner, one-shot flags cleared on read, and LiveData for VPN success, foreground
 * changes and the attribution bundle.
 */
package com.miderex.mangovpn

import analytics.ChannelReporter
import analytics.NewEventSender
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.WindowManager
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import cache.Cache
import com.free.vpn.mango.proxy.unblock.R
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.MobileAds
import com.miderex.attribution.ChannelListener
import com.miderex.attribution.ChannelManager
import com.miderex.mangovpn.ads.ui.NativeInterstitialActivity
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.mangovpn.location.model.CityAndServersVo2
import com.miderex.mangovpn.location.ui.activity.LocationActivity
import com.miderex.mangovpn.slider.ui.activity.AboutUsActivity
import com.miderex.mangovpn.slider.ui.activity.EnterCodeActivity
import com.miderex.mangovpn.slider.ui.activity.FAQActivity
import com.miderex.mangovpn.slider.ui.activity.FeedbackActivity
import com.miderex.mangovpn.slider.ui.activity.SettingsActivity
import com.miderex.mangovpn.slider.ui.activity.ShareActivity
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.VpnBuilder
import com.miderex.sdk.exposed.VpnConnectingListener
import com.miderex.sdk.exposed.VpnManager
import com.miderex.sdk.exposed.VpnStatusListener
import com.miderex.sdk.exposed.model.Server
import config.ConfigManager
import device.DeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import locale.LocaleHelper
import notification.AppNotificationManager
import app.data.AppPreferences
import settings.AppSettings
import unnamed.AttributionConfig
import viewmodel.AppViewModel
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Is both the Application and a whole-process lifecycle observer; onCreate registers this instance
 * with ProcessLifecycleOwner, so the ON_START and ON_STOP handlers fire for the app as a whole,
 * not for each activity.
 */
open class AppApplication : Application(), LifecycleObserver {

    companion object {
        /**
         * Set to this Application in onCreate and never cleared. The JvmName keeps the generated
         * getter from clashing with the getAppContext() function below.
         */
        @SuppressLint("StaticFieldLeak")
        @get:JvmName("appContextValue")
        var appContext: Context? = null
            private set
        /**
         * True between the process-level ON_START and ON_STOP.
         */
        var inForeground = false
            private set
        /**
         * Set on the first ON_START after a stop; read once through consumeJustLaunched.
         */
        private var justLaunched = false
        /**
         * The setter is renamed so it does not clash with setVpnPendingStart() below.
         */
        @set:JvmName("vpnPendingStartValue")
        var vpnPendingStart: Boolean = false
        /**
         * While true, the next ad activity that stops is kept instead of finished; that stop
         * consumes the flag.
         */
        private var pendingHomeRedirect: Boolean = false
        /**
         * Both flags are cleared whenever the app goes to the background; this class only ever
         * resets them.
         */
        val startupDone = AtomicBoolean(false)
        val sessionActive = AtomicBoolean(false)
        /**
         * Carries only the VPN success action, posted from the status listener.
         */
        val vpnActionEvents: MutableLiveData<String> = MutableLiveData()
        /**
         * true is set directly on the first start after a stop; false is posted, so observers get
         * it on a later main-thread pass.
         */
        val foregroundState: MutableLiveData<Boolean> = MutableLiveData()
        /**
         * Holds the first attribution bundle that carried a channel.
         */
        val channelBundle: MutableLiveData<Bundle> = MutableLiveData()
        /**
         * Goes from 0 to 1 with the first delivered channel; the compareAndSet in onGetChannel
         * turns every later bundle into a no-op.
         */
        val channelClaimCount: AtomicInteger = AtomicInteger(0)
        /**
         * Class name of the last resumed activity. The JvmName avoids a clash with
         * getCurrentActivityName() below.
         */
        @get:JvmName("currentActivityNameValue")
        var currentActivityName: String? = null
        private var cachedTelephonyManager: TelephonyManager? = null
        private var cachedConnectivityManager: ConnectivityManager? = null
        private var cachedNotificationManager: NotificationManager? = null
        private var cachedWindowManager: WindowManager? = null
        private var cachedPackageManager: PackageManager? = null

        /**
         * Double-checked lookup: the outer check skips the lock once cached, and the inner one
         * stops two threads from both fetching. This getter uses safe calls, so before appContext
         * is set it returns null and leaves the cache empty for a later call.
         */
        val connectivityManager: ConnectivityManager?
            get() {
                if (cachedConnectivityManager == null) {
                    synchronized(AppApplication::class.java) {
                        if (cachedConnectivityManager == null) {
                            cachedConnectivityManager =
                                appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                        }
                    }
                }
                return cachedConnectivityManager
            }

        val notificationManager: NotificationManager?
            get() {
                if (cachedNotificationManager == null) {
                    synchronized(AppApplication::class.java) {
                        if (cachedNotificationManager == null) {
                            // Uses !!, so this throws if called before onCreate assigns
                            // appContext.
                            cachedNotificationManager = appContext!!.applicationContext
                                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        }
                    }
                }
                return cachedNotificationManager
            }

        /**
         * Renamed so it does not clash with the getPackageManager() function below.
         */
        @get:JvmName("packageManagerValue")
        val packageManager: PackageManager?
            get() {
                if (cachedPackageManager == null) {
                    synchronized(AppApplication::class.java) {
                        if (cachedPackageManager == null) {
                            cachedPackageManager = appContext!!.applicationContext.packageManager
                        }
                    }
                }
                return cachedPackageManager
            }

        val telephonyManager: TelephonyManager?
            get() {
                if (cachedTelephonyManager == null) {
                    synchronized(AppApplication::class.java) {
                        if (cachedTelephonyManager == null) {
                            // Asks appContext directly instead of its applicationContext; here
                            // both are the Application itself.
                            cachedTelephonyManager =
                                appContext!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        }
                    }
                }
                return cachedTelephonyManager
            }

        val windowManager: WindowManager?
            get() {
                if (cachedWindowManager == null) {
                    synchronized(AppApplication::class.java) {
                        if (cachedWindowManager == null) {
                            cachedWindowManager = appContext!!.applicationContext
                                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        }
                    }
                }
                return cachedWindowManager
            }

        /** Returns whether the app has just come to the foreground and clears the flag. */
        fun consumeJustLaunched(): Boolean {
            // Example: after one ON_START, the first call returns true and every later call
            // returns false until the app is backgrounded and foregrounded again.
            val value = justLaunched
            justLaunched = false
            return value
        }

        /** Returns the one-shot flag that keeps ad activities alive when stopped, and clears it. */
        fun consumePendingHomeRedirect(): Boolean {
            val value = pendingHomeRedirect
            pendingHomeRedirect = false
            return value
        }

        /**
         * One mark spares exactly one ad-activity stop, because onActivityStopped consumes it.
         */
        fun markPendingHomeRedirect() {
            pendingHomeRedirect = true
        }

        // The names other files use for the members above.
        fun getAppContext(): Context? = appContext
        fun appContext(): Context? = appContext
        fun ctx(): Context? = appContext
        fun context(): Context? = appContext
        fun currentContext(): Context? = appContext
        /**
         * Non-null variant: throws if called before onCreate.
         */
        fun getContext(): Context = appContext!!
        /**
         * Renamed so it does not clash with the getContext() function above.
         */
        @get:JvmName("contextValue")
        val context: Context? get() = appContext
        val application: Context? get() = appContext
        /**
         * The cast holds because appContext is only ever set to this Application; before that, the
         * null cast throws.
         */
        fun getInstance(): Application = appContext as Application
        fun isInForeground(): Boolean = inForeground
        fun connectivityManager(): ConnectivityManager? = connectivityManager
        val pNotificationManager: NotificationManager? get() = notificationManager
        fun getPackageManager(): PackageManager? = packageManager
        fun getAppPackageManager(): PackageManager? = packageManager
        fun getCurrentActivityName(): String? = currentActivityName
        val isVpnPendingStart: Boolean get() = vpnPendingStart
        fun setVpnPendingStart(pending: Boolean) { vpnPendingStart = pending }
        fun channelData(): MutableLiveData<Bundle> = channelBundle
        val attributionEvent: MutableLiveData<Bundle> get() = channelBundle
        /**
         * Aliases the channel claim counter, so a value of 1 means a channel has already been
         * applied.
         */
        val deepLinkState: AtomicInteger get() = channelClaimCount
        /** An ad took the user out of the app; the ad screens stay when the app is stopped. */
        fun onLeaveAd() = markPendingHomeRedirect()
        fun markAdLeftApp() = markPendingHomeRedirect()
    }

    @Suppress("LocalVariableName")
    override fun onCreate() {
        super.onCreate()
        // Epoch milliseconds captured at the start of launch and passed to initChannel.
        // Attribution reports carry this launch time, not the time the callback fires.
        val timeInMilliseconds: Long = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
        // Must come before anything that reaches the companion getters or context helpers.
        appContext = this
        // The full setup runs only when the process name equals packageName; other processes of
        // the app take the else branch.
        if (isMainProcess()) {
            // Initialized first because the background block reads preferences in applyLanguage
            // and initChannel.
            AppPreferences.init(getSharedPreferences(packageName + "_preferences", MODE_PRIVATE))
            initAnalytics()
            installVpn()
            registerVpnListeners()
            // Ads init, the server pre-test, attribution and notification setup run one after
            // another on the work dispatcher, so onCreate returns without waiting for them.
            GlobalScope.launch(AppSettings.getWorkDispatcher()) {
                MobileAds.initialize(applicationContext)
                preloadServers()
                initChannel(timeInMilliseconds)
                AppNotificationManager.getInstance().init()
            }
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            registerActivityTracker()
        } else {
            try {
                // Cache errors are swallowed so they cannot stop this process from starting.
                Cache.create(this)
            } catch (ignore: Exception) {
            }
            // From API 28 several processes cannot share one WebView data directory; the suffix
            // gives this process its own.
            if (Build.VERSION.SDK_INT >= 28) {
                WebView.setDataDirectorySuffix(packageName)
            }
        }
    }


    @Suppress("DEPRECATION", "NestedLambdaShadowedImplicitParameter")
    private fun initChannel(timeInMilliseconds: Long) {
        // Passed as the first-run flag: true while AppPreferences holds no device ID.
        val initialFlag: Boolean = AppPreferences.getDeviceID() == null
        // Requests install-referrer data and a second attribution source with a 25000 ms timeout;
        // results arrive through the listener below.
        ChannelManager.init(
            applicationContext,
            initialFlag,
            AttributionConfig.Builder().enableInstallReferrer().enableKochava("YOUR_KOCHAVA_APP_GUID").setTimeout(25000L).build(),
            null,
            object : ChannelListener {
                override fun onGetChannel(bundle: Bundle) {
                    // Moves to the main thread because channelBundle is assigned through value,
                    // which LiveData allows only on the main thread.
                    GlobalScope.launch(Dispatchers.Main) {
                        // Only the first delivered channel is applied
                        if (channelClaimCount.compareAndSet(0, 1)) {
                            // Example: a bundle with channel "a" and sub_channel "b" stores both
                            // and publishes the bundle. A first bundle with no channel still takes
                            // the claim, so no later bundle is applied.
                            bundle["channel"]?.toString()?.let { channel ->
                                AppSettings.setChannel(channel)
                                channelBundle.value = bundle
                            }
                            bundle["sub_channel"]?.toString()?.let { subChannel ->
                                AppSettings.setSubChannel(subChannel)
                            }
                        }
                    }
                }

                // Runs on the calling thread and reports attributes only when a non-empty channel
                // is present, together with the launch timestamp.
                override fun onGetKochava(bundle: Bundle) {
                    val channel: String? = bundle["channel"]?.toString()
                    val subChannel: String? = bundle["sub_channel"]?.toString()
                    if (!TextUtils.isEmpty(channel)) {
                        // channel is already known to be non-empty here; a missing sub channel is
                        // sent as an empty string.
                        ChannelReporter.setUserAttributes(channel ?: "", subChannel ?: "", timeInMilliseconds)
                    }
                }
            })
    }


    /**
     * Runs on the background coroutine. It creates the cache, lowers the thread priority, applies
     * language and country settings, loads servers, and then starts a pre-test whose target
     * depends on the saved selection.
     */
    private fun preloadServers() {
        try {
            Cache.create(this)
        } catch (ignore: Exception) {
        }
        try {
            // Changes the priority of the current worker thread, so it stays lowered for later
            // work on that thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
        } catch (ignore: Exception) {
        }
        applyLanguage()
        val prefs: AppSettings = AppSettings
        prefs.loadServers()
        val cachedForTest: CityAndServersVo2? = prefs.getCachedServers()
        // Example: a saved free city with cityId 12 that is not auto-select gives 1 and pre-tests
        // that city. No saved entry, a premium one, cityId 0 or auto-select gives 0 and pre-tests
        // by country code, which defaults to "us".
        val testMode: Int = when {
            cachedForTest == null || cachedForTest.isPremium || cachedForTest.cityId <= 0 -> 0
            cachedForTest.isAutoSelect -> 0
            else -> 1
        }
        when (testMode) {
            0 -> {
                VpnManager.preTestServers(
                    ConnectionConfig.Builder(4)
                        .isPremium(false)
                        .country(prefs.getCountryCode() ?: "us")
                        .build()
                )
            }
            1 -> {
                VpnManager.preTestServers(
                    ConnectionConfig.Builder(3)
                        .isPremium(false)
                        .city(cachedForTest?.cityId ?: 0)
                        .build()
                )
            }
        }
    }


    private fun applyLanguage() {
        val prefs: AppSettings = AppSettings
        prefs.setCountryName(DeviceInfo.getCountryManual())
        prefs.setCountryCode(DeviceInfo.getCountryShortManual())
        val deviceLanguage: String = DeviceInfo.getLanguage().lowercase(Locale.ENGLISH)
        val fallback: String? = LocaleHelper.getInstance(this).getLanguage()?.lowercase(Locale.ENGLISH)
        // The device language is applied only when no language is saved, it is not "ar", and it
        // appears in languages_code. Example: device "fr" with nothing saved switches to "fr" if
        // listed; otherwise the locale is left alone.
        if (fallback == null && deviceLanguage != "ar") {
            val languages: Array<String> = resources.getStringArray(R.array.languages_code)
            for (language: String in languages) {
                if (language.equals(deviceLanguage)) LocaleHelper.getInstance(this).setLocale(deviceLanguage)
            }
        }
        // Sent only while the stored open count is 0.
        if (AppPreferences.getOpenCount() == 0L) {
            NewEventSender.get().send("language_initial", "language", deviceLanguage)
        }
        if (AppSettings.getNotificationId() == -1) {
            // -1 means no ID is stored yet. A random ID from 1 to 10000 is saved once and reused
            // on later launches.
            AppSettings.saveNotificationId((1..10000).random())
        }
        // One-time reset of stored values while the saved version is below 3963
        if (AppPreferences.getLastVersionCode() < 3963) {
            AppPreferences.updateOpenCount()
            AppSettings.setResetLocaleFlag(true)
            AppSettings.setSelectedCountryName(null)
            AppSettings.setSelectedCountryCode(null)
        }
    }


    private fun initAnalytics() {
        // Runs before installVpn, which builds the SDK's local config from ConfigManager.
        ConfigManager.get().bindContext(applicationContext)
    }

    private fun installVpn() {
        // Turns on the VPN notification and the pre-connect notification, with a backup count of
        // 5, a 10000 ms proxy connect timeout and new ads servers off.
        val vpnBuilder: VpnBuilder = VpnBuilder()
                .enableVpnNotification(true)
                .showPreConnectingNotification(true)
                .setBackupCount(5)
                .setProxyConnectTimeout(10000L)
                .usingNewAdsServers(false)
        // Installs the SDK with AppVpnService as the service class, then gives it the config map
        // built by ConfigManager.
        VpnManager.apply {
            install(this@AppApplication, AppVpnService::class.java, vpnBuilder)
            setLocalConfig(ConfigManager.get().createConfigMap())
        }
    }

    private fun isMainProcess(): Boolean {
        val processName: String? = readProcessName()
        // A null process name counts as not main, so that process skips the main setup.
        return processName == packageName
    }

    @Suppress("DEPRECATION")
    @SuppressLint("DiscouragedPrivateApi")
    private fun readProcessName(pid: Int? = android.os.Process.myPid()): String? {
        // API 28+ has a public call. Older versions try ActivityThread by reflection, then read
        // /proc/<pid>/cmdline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        var processName: String? = null
        try {
            processName = Class.forName("android.app.ActivityThread").getDeclaredMethod(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) "currentProcessName" else "currentPackageName"
            ).invoke(null) as? String
        } catch (ignore: Exception) {
        }
        // Fall back to the process command line
        if (TextUtils.isEmpty(processName)) {
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(FileReader("/proc/" + pid + "/cmdline"))
                var cmdline = reader.readLine()
                if (!TextUtils.isEmpty(cmdline)) {
                    cmdline = cmdline.trim { it <= ' ' }
                }
                // Returns whatever was read, even if empty or null; only an exception falls
                // through to return null.
                return cmdline
            } catch (t: Throwable) {
                t.printStackTrace()
            } finally {
                try {
                    reader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return null
        }
        return processName
    }


    /**
     * 1 means the next ON_START is a fresh foregrounding, and 2 means it has already been handled;
     * ON_STOP sets it back to 1.
     */
    private var isAppOpen = 1
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        inForeground = true
        if (isAppOpen == 1) {
            justLaunched = true
            isAppOpen = 2
            foregroundState.value = true
        }
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        inForeground = false
        isAppOpen = 1
        // Posted so it can be sent from any thread. The session flags are cleared so the next
        // foregrounding starts from false.
        foregroundState.postValue(false)
        startupDone.set(false)
        sessionActive.set(false)
    }

    private fun registerActivityTracker() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }
            override fun onActivityStarted(activity: Activity) { }
            override fun onActivityResumed(activity: Activity) {
                // HomeActivity is marked ready only when it resumes after itself or one of the
                // listed in-app screens. After any other activity, such as an ad, or with no
                // activity recorded yet, it stays unmarked.
                if (activity.javaClass == HomeActivity::class.java) {
                    val setting =
                        currentActivityName == HomeActivity::class.java.name ||
                                currentActivityName == LocationActivity::class.java.name ||
                                currentActivityName == SettingsActivity::class.java.name ||
                                currentActivityName == ShareActivity::class.java.name ||
                                currentActivityName == EnterCodeActivity::class.java.name ||
                                currentActivityName == FAQActivity::class.java.name ||
                                currentActivityName == FeedbackActivity::class.java.name ||
                                currentActivityName == AboutUsActivity::class.java.name
                    if (setting) {
                        (activity as? HomeActivity)?.markHomeReady()
                    }
                }
                // Updated after the check, so the comparison above sees the previously resumed
                // activity.
                currentActivityName = activity.javaClass.name
            }
            override fun onActivityPaused(activity: Activity) { }
            override fun onActivityStopped(activity: Activity) {
                // An ad screen is finished when it stops unless a leave-app mark is pending. The
                // && order means only ad activities consume the mark.
                if ((activity is AdActivity || activity is NativeInterstitialActivity) && !consumePendingHomeRedirect()) activity.finish()
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
            override fun onActivityDestroyed(activity: Activity) { }
        })
    }

    private fun registerVpnListeners() {
        VpnManager.apply {
            registerConnectingListener(object : VpnConnectingListener {
                // Always answers with just "us", whatever the current or candidate nations are.
                override fun onChooseServerNation(currentNation: String?, candidateNations: List<String>): List<String> =
                    mutableListOf("us")

                override fun onFetchVpnPermission(callback: Channel<Boolean>) {
                    val libDir = this@AppApplication.applicationInfo.nativeLibraryDir
                    // Native libraries under /mnt/asec mean the app is installed on external
                    // storage. The moving-SD state is flagged and permission is refused at once
                    // without asking.
                    val runningFromAdoptableStorage = libDir.startsWith("/mnt/asec", ignoreCase = true)
                    if (runningFromAdoptableStorage) {
                        AppViewModel.getInstance().getMovingSd().value = true
                        callback.offer(false)
                        return
                    }
                    AppViewModel.getInstance().apply {
                        // Otherwise the channel is handed to the view model and the permission
                        // request is signalled, so whoever handles it can send the answer through
                        // that channel.
                        setPermissionChannel(callback)
                        getVpnPermission().value = true
                    }
                }

                override fun cancelConnectingFailNotification() { }

                override fun onServerError(server: Server, code: Int, causes: List<Exception>) { }

                override fun onServerError(server: Server, latency: Float?, downloadSpeed: Float?, uploadSpeed: Float?) { }

                override fun showConnectingFailNotification() { }
            })
            // An Unconfined coroutine starts on the calling thread and runs there until it first
            // suspends.
            GlobalScope.launch(Dispatchers.Unconfined) { registerVpnStatusListener(object : VpnStatusListener {
                override fun onActionChanged(action: String) {
                    // Only the success action is forwarded. postValue accepts any thread, and
                    // values posted before the main thread runs collapse into the latest one.
                    if (action == "com.miderex.vpnsdk.ACTION_VPN_SUCCESS") vpnActionEvents.postValue(action)
                }

                override fun onConnectionClosed(
                    connectedAt: Long?, closedAt: Long?, sentBytes: Long?, receivedBytes: Long?, host: String?,
                    port: Int?, protocol: String?, serverId: Int?, premium: Boolean?, reason: Int, duration: Long
                ) { }

                override fun onServerSelected(server: Server) { }

                override fun onVpnStatusUpdate(
                    sentBytes: Long?, receivedBytes: Long?, host: String?, port: Int?, protocol: String?,
                    serverId: Int?, premium: Boolean?, duration: Long
                ) { }
            }) }
        }
    }

    /**
     * Wraps the base context in the saved locale before the Application attaches, then installs
     * MultiDex so secondary dex files are loaded before onCreate.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.getInstance(base).init(base))
        MultiDex.install(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Applies the saved locale again after a system configuration change.
        LocaleHelper.getInstance(this).init(this)
    }
}
