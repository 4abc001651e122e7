/*
 * Runs a foreground VPN service whose ongoing notification shows connection state, elapsed time
 * and traffic, while subclasses supply the icon, the custom views and the per-update rendering.
 * The base class's show callbacks build a notification on one shared channel and call
 * startForeground. showKeepAliveNotification may schedule that notification's removal after a few
 * seconds. showNotification instead starts two IO coroutines: a realtime-traffic logger on a
 * widening schedule, and a polling loop that fetches traffic every second and reposts the
 * notification. The polling loop shares running, pair and the job fields with closeResource, which
 * must clear running so the loop ends before the notification is cancelled.
 */
package com.miderex.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.miderex.core.BaseVpnService
import com.miderex.core.analyse.Traffic
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keep stops code shrinking from removing or renaming the class; subclasses implement the abstract
 * icon, view, list and update hooks.
 */
@Keep
abstract class AppVpnService : BaseVpnService() {
    private val TAG = "AppVpnService"
    /**
     * Pending removal of a one-shot notification; it is cancelled before being replaced, so at
     * most one removal timer is live.
     */
    private var delayJob: Job? = null
    /**
     * Set by showNotification and cancelled in closeResource.
     */
    private var realtimeTrafficJob: Job? = null
    /**
     * Polling loop started by showNotification; closeResource waits for it to finish.
     */
    private var looper: Job? = null

    /**
     * These three fields are written only by showNeed2FixVPN.
     */
    private var currentDropRate = 0f
    private var currentErrorRate = 0f
    private var systemDnsOk = true

    private val lastShowFixTime = AtomicLong(System.currentTimeMillis())
    private val shownFixVpn = AtomicBoolean(false)

    /**
     * Read by the polling loop's outer condition and after each notify; showNotification sets it
     * true and closeResource sets it false.
     */
    private var running: Boolean = true
    /**
     * Latest requestTraffic result, refreshed on every polling pass and read when the notification
     * is updated.
     */
    private var pair: Pair<Traffic, Boolean>? = null

    /**
     * Empty, so getWhiteListApps yields only the subclass's entries.
     */
    private val whiteListApps = ArrayList<String>()
    /**
     * Built-in package names that getBlackListApps puts ahead of the subclass's entries.
     */
    private val blackListApps = arrayListOf(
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
        "com.haris.coding.muvi"
    )

    /**
     * Resource id of the small icon set on every notification built here.
     */
    abstract fun getSmallIcon(): Int

    abstract fun getUserWhiteListApps(): MutableList<String>

    abstract fun getUserBlackListApps(): MutableList<String>

    private fun notificationTextColorUpdate(vararg view: RemoteViews) {}
    /**
     * Both view getters receive getState() == 2 as connected each time a builder is made; a null
     * result leaves that view unset.
     */
    abstract fun getCustomContentView(connected: Boolean): RemoteViews?
    abstract fun getCustomBigContentView(connected: Boolean): RemoteViews?

    abstract fun onNotificationUpdate(
        isConnected: Boolean,
        time: Long? = null,
        up: Long? = null,
        down: Long? = null,
        proxyCountry: String? = null,
        proxyGroupId: Int = -1
    )

    /**
     * Fixed label returned to the base class.
     */
    override fun getSECSSION(): String {
        return "VPN"
    }

    /**
     * Stores nothing, and getHost always answers null, so no host lookups are kept here.
     */
    override fun insertHost(host: String, requestAddress: String, ips: List<String>) {
        
    }

    override fun getHost(host: String, requestAddress: String): List<String>? {
        return null
    }

    /**
     * All three state notifications pass !hasShownAllTimeNotification, so they stay one-shot,
     * removed after a delay, until the persistent notification has been shown.
     */
    override fun showConnectingNotification(configIntent: PendingIntent?) {
        showKeepAliveNotification(
            configIntent,
            "Connecting...",
            !hasShownAllTimeNotification
        )
    }

    override fun showStoppingNotification(configIntent: PendingIntent?) {
        showKeepAliveNotification(
            configIntent,
            "Disconnecting...",
            !hasShownAllTimeNotification
        )
    }

    override fun showAllTimeNotification(configIntent: PendingIntent?) {
        showKeepAliveNotification(
            configIntent,
            "Tap to connect",
            !hasShownAllTimeNotification
        )
    }

    /*
    * 保活通知栏
    * */
    override fun showKeepAliveNotification(
        configIntent: PendingIntent?,
        content: String,
        show: Boolean
    ) {
        // State 0 is logged as stopped; show true is logged as one shot.
        logi(TAG) { "show $content ${if (show) "one shot" else "all time"} notification running state stopped=${getState() == 0}" }
        // 实例化通知相关控件；
        val mBuilder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a registered channel is required, so the channel is created or
                // refreshed before each build; older builders get the same id.
                NotificationCompat.Builder(this, createNotificationChannel())
            } else {
                NotificationCompat.Builder(this, "sailing service")
            }
        // Views are fetched first, then onNotificationUpdate(false) runs with no time or traffic
        // values, before the builder is configured and built.
        val customBigContentView = getCustomBigContentView(getState() == 2)
        val customContentView = getCustomContentView(getState() == 2)

        // 配置通知栏
        onNotificationUpdate(false)
        mBuilder.run {
            setSmallIcon(getSmallIcon())
            setContentIntent(configIntent)
            setCustomBigContentView(customBigContentView)
            setCustomContentView(customContentView)
        }
        // 创建通知
        val notification = mBuilder.build()
        // Assignment replaces any flags that build set, leaving only the ongoing flag, so the user
        // cannot swipe the notification away.
        notification.flags = Notification.FLAG_ONGOING_EVENT
        // Promotes the service to the foreground with this notification, replacing any earlier one
        // that has the same id.
        startForeground(ONGOING_NOTIFICATION_ID, notification)

        // 判断通知栏显示一次还是常驻状态；
        if (show || !enableNotification) {
            // 延迟删除通知
            delayDisappearJob()
        } else {
            // Reached only when show is false and notifications are enabled; dropping the pending
            // removal keeps the notification. Otherwise it disappears after 5 s on API 29+ or 2 s
            // below.
            cancelDelayDisappearJob()
        }
    }

    /*
    * 带流量数据的通知栏
    * */
    override fun showNotification(configIntent: PendingIntent?) {
        // Nullable and reassignable because the polling loop clears it when notifications are off,
        // which forces a rebuild once they are back on.
        var notificationBuilder: NotificationCompat.Builder?
        // 实例化通知相关控件；
        notificationBuilder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(
                    this,
                    createNotificationChannel()
                )
            } else {
                NotificationCompat.Builder(this, "sailing service")
            }
        // Reassigned by the polling loop whenever it rebuilds the notification.
        var bigView = getCustomBigContentView(getState() == 2)
        var view = getCustomContentView(getState() == 2)
        // 配置通知栏
        notificationBuilder?.run {
            setSmallIcon(getSmallIcon())
            setContentIntent(configIntent)
            setCustomBigContentView(bigView)
            setCustomContentView(view)
        }
        var notification = notificationBuilder?.build()
        notification?.flags = Notification.FLAG_ONGOING_EVENT

        // 创建通知
        if (enableNotification && hasShownAllTimeNotification) {
            // Without both conditions, nothing is posted here; the polling loop's first notify
            // call posts it instead.
            startForeground(ONGOING_NOTIFICATION_ID, notification)
        }

        // 流量实时日志，定时流程
        realtimeTrafficJob = GlobalScope.launch(Dispatchers.IO) {
            // Pass 1 waits 0.5 s, pass 2 15 s, pass 3 450,000 ms and pass 4 1,350,000 ms, so the
            // fourth log comes about 30 min 15.5 s after launch.
            var urlRetry = 0
            while (urlRetry < 4) {
                when (++urlRetry) {
                    1 -> delay(500)
                    2 -> delay(15 * 1000)
                    3 -> delay((7.5 * 60 * 1000).toLong())
                    4 -> delay((22.5 * 60 * 1000).toLong())
                    else -> delay(1000)
                }
                // Receives the pass number, 1 to 4.
                updateRealtimeTrafficLog(urlRetry)
            }
        }

        // 流量数据展示
        // Reset before the launch so a service shown again after closeResource restarts the
        // polling loop, and a closeResource that comes first still ends it.
        running = true
        // A new loop is launched on each call; the looper field keeps only the latest job.
        looper = GlobalScope.launch(Dispatchers.IO) {
            // Counts enabled passes since the last rebuild; at 300 (about five minutes at
            // one-second waits) the notification is rebuilt from fresh views.
            var times = 0
            var delaySeconds = 1
            // Shared by both loops. While canShowAds is false, each pass adds one; the 61st pass
            // from 0 sees 60 and sets canShowAds, and the next pass resets it to 0.
            var  adsShowSeconds = 0
            // The outer loop runs the first pass and resumes only after the inner loop breaks.
            while (running) {
                adsShowSeconds = if (canShowAds) {
                    0
                } else {
                    if (adsShowSeconds >= 60) {
                        canShowAds = true
                    }
                    adsShowSeconds + 1
                }

                // Traffic is fetched and forwarded on every pass, whether or not the notification
                // is shown.
                pair = requestTraffic()
                requestOtherPageUpdate(pair?.first)

                // 通知栏开关状态
                if (enableNotification) {
                    ++times
                } else {
                    // With notifications off, the notification is removed and the builder is
                    // cleared, and continue skips the inner loop until they are enabled again.
                    stopForeground(true)
                    val notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancel(BaseVpnService.ONGOING_NOTIFICATION_ID)
                    notificationBuilder = null
                    delay(delaySeconds * 1000L)
                    continue
                }
                delay(delaySeconds * 1000L)
                // Each inner pass rebuilds if needed, hands fresh values to the subclass, reposts
                // the notification, then fetches traffic and waits one second.
                while (true) {
                    // Rebuilds when times reaches 300, when the builder was cleared, or when
                    // needUpdateNotification is set; times restarts at 0.
                    if (times >= 300 || notificationBuilder == null || needUpdateNotification) {
                        times = 0
                        bigView = getCustomBigContentView(getState() == 2)
                        view = getCustomContentView(getState() == 2)

                        notificationBuilder =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationCompat.Builder(
                                    this@AppVpnService,
                                    createNotificationChannel()
                                )
                            } else {
                                NotificationCompat.Builder(this@AppVpnService, "sailing service")
                            }
                        // 配置通知栏
                        notificationBuilder?.run {
                            setSmallIcon(getSmallIcon())
                            setContentIntent(configIntent)
                            setCustomBigContentView(bigView)
                            setCustomContentView(view)
                        }
                        // notification is reassigned so the notify below posts the rebuilt one.
                        notification = notificationBuilder?.build()
                        notification?.flags = Notification.FLAG_ONGOING_EVENT
                        // 创建通知
                        startForeground(ONGOING_NOTIFICATION_ID, notification)
                    }

                    // --- 通知栏状态更新 | 开发者业务相关操作 ---
                    val time = requestTime()
                    // Both values fall back to 0 when no traffic has been fetched yet.
                    val up = pair?.first?.a ?: 0L
                    val down = pair?.first?.b ?: 0L
                    // Called before each notify, so the subclass sees state, time, traffic,
                    // country and group once per pass.
                    onNotificationUpdate(
                        getState() == 2,
                        time,
                        up,
                        down,
                        requestProxyCountry(),
                        proxyGroupId
                    )
                    // If notify throws, times becomes 300 and the inner loop breaks; the outer
                    // pass raises it to 301, and the next inner pass rebuilds and calls
                    // startForeground.
                    try {
                        // --- 通知 ---
                        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.notify(
                            BaseVpnService.ONGOING_NOTIFICATION_ID,
                            notification
                        )
                    } catch (e: RuntimeException) {
                        loge(TAG) { "Failed to notify, try start new" }
                        times = 300
                        break
                    }
                    // Running is otherwise checked only by the outer loop, so this lets
                    // closeResource end the loop without one more traffic fetch.
                    if (!running) return@launch

                    // The same counter step as in the outer loop, so a pass in either loop
                    // advances it once.
                    adsShowSeconds = if (canShowAds) {
                        0
                    } else {
                        if (adsShowSeconds >= 60) {
                            canShowAds = true
                        }
                        adsShowSeconds + 1
                    }
                    pair = requestTraffic()
                    requestOtherPageUpdate(pair?.first)

                    // 通知栏开关状态
                    if (enableNotification) {
                        ++times
                    } else {
                        // Clearing here and breaking hands control back to the outer loop, which
                        // keeps the notification cleared until it is re-enabled.
                        stopForeground(true)
                        val notificationManager =
                            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.cancel(BaseVpnService.ONGOING_NOTIFICATION_ID)
                        notificationBuilder = null
                        delay(delaySeconds * 1000L)
                        break
                    }
                    delay(delaySeconds * 1000L)

                }
            }
        }
    }

    /**
     * Records loss, ws and the DNS result, and returns true for every input.
     */
    override fun showNeed2FixVPN(
        loss: Float,
        ws: Float,
        rs: Float,
        dnsOk: Boolean
    ): Boolean {
        currentDropRate = loss
        currentErrorRate = ws
        systemDnsOk = dnsOk
        return true
    }

    /**
     * 通知栏定时事件，取消
     */
    private fun cancelDelayDisappearJob() {
        // Cancelling without replacing keeps the current notification posted.
        delayJob?.cancel()
        delayJob = null
    }

    /**
     * 通知栏定时事件，主动删除
     */
    private fun delayDisappearJob() {
        // The earlier timer is cancelled first, so only the latest schedule removes the
        // notification.
        delayJob?.cancel()
        // Runs on the main dispatcher; after the wait, the service leaves the foreground and the
        // notification is cancelled by id.
        delayJob = GlobalScope.launch(Dispatchers.Main) {
            // 5000 ms on API 29 and above, 2000 ms below.
            val delayMillis = (if (Build.VERSION.SDK_INT >= 29) 5 else 2) * 1000
            delay(delayMillis.toLong())
            stopForeground(true)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(
                BaseVpnService.ONGOING_NOTIFICATION_ID
            )
        }
    }

    /**
     * running is cleared before the joins; without it looper would never end and the join would
     * hang. The realtime log job sleeps up to 30 minutes between its passes, so it is cancelled
     * rather than awaited. The notification is cancelled only after both jobs stopped, so neither
     * can repost it.
     */
    override suspend fun closeResource() {
        running = false
        looper?.join()
        realtimeTrafficJob?.cancelAndJoin()
        // 清除通知栏
        (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(
            BaseVpnService.ONGOING_NOTIFICATION_ID
        )
    }

    // 用户配置白名单列表
    override fun getWhiteListApps(): List<String> {
        // The user list is joined to a copy, so the built-in list stays as it is between calls.
        return whiteListApps + getUserWhiteListApps()
    }

    // 用户配置黑名单列表
    override fun getBlackListApps(): List<String> {
        // The user list is joined to a copy, so the built-in list stays as it is between calls.
        return blackListApps + getUserBlackListApps()
    }

    /**
     * Stops the VPN, passing RESTART_REASON to stopVpn.
     */
    fun stopVpnConnection() {
        stopVpn(RESTART_REASON)
    }

    @RequiresApi(26)
    private fun createNotificationChannel(): String {
        // error() throws IllegalStateException when this is reached below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            error("createNotificationChannel can not called below 29")
        }
        // The same id serves as the channel id for pre-26 builders, so every path names one
        // channel.
        val channelId = "sailing service"
        val channelName = "VPN STATUS"
        // Low importance shows the notification without sound.
        val chan =
            NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_LOW
            )
        chan.lightColor = Color.BLUE
        // Private visibility hides the notification's content on a secure lock screen.
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = (getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager
        // Called on every build; re-creating an existing channel keeps the user's changes to its
        // settings.
        service.createNotificationChannel(chan)
        return channelId
    }

    companion object {
        /**
         * Passed to stopVpn by stopVpnConnection.
         */
        private const val RESTART_REASON = 13
    }
}
