/*
 * Runs several lazy attribution lookups as coroutines and packs each result into a Bundle with a
 * type code, the channel data and the time left before the configured timeout. init must run
 * first, because it fills AttributionContext, which every Deferred reads for its context, config
 * and listener. Each Deferred is lazy, so nothing starts until a caller calls start or await, and
 * a started one computes once and keeps its value. The timeout Deferred yields null only after
 * roughly the configured timeout. getDefaultRetrofit separately sets up the network library, with
 * DefaultParamFetcher supplying the public params.
 */
package com.miderex.attribution

import android.content.Context
import android.os.Bundle
import androidx.annotation.Keep
import app.attribution.AttributionConstants
import app.attribution.AttributionContext
import app.attribution.ChannelResolver
import app.attribution.InstallReferrerSource
import app.attribution.KochavaAttributionSource
import app.attribution.PostBackRepository
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.Gson
import com.miderex.network.NetworkManager
import com.miderex.network.OkNetworkConfig
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.AttributionConfig

@Keep
object ChannelManager {

    /**
     * These Bundle keys are shared by all lookups, and KEY_CHANNEL_TYPE carries 2, 3 or 4 to tell
     * which lookup built the Bundle.
     */
    const val KEY_LEFTOVER_TIME = "leftover_time"
    const val KEY_CHANNEL_TYPE = "type"
    const val KEY_CHANNEL = "channel"
    const val KEY_SUB_CHANNEL = "sub_channel"
    const val KEY_CLICK_ID = "click_id"
    const val KEY_GAID = "gaid"

    //超时Deferred
    val ATTRIBUTION_TASK_TIMEOUT =
        GlobalScope.async(start = CoroutineStart.LAZY) {
            val startTimes = System.currentTimeMillis()
            // Polls every 500 ms until the timeout plus 100 ms has passed. With a 3000 ms timeout,
            // the checks at 0, 500 … 3000 ms all pass, so the loop ends at about 3500 ms and then
            // yields null.
            while (System.currentTimeMillis() - startTimes < AttributionContext.config.timeout + 100) {
                delay(500)
            }
            null
        }

    //kochava的Deferred
    val ATTRIBUTION_TASK_KOCHAVA =
        GlobalScope.async(start = CoroutineStart.LAZY) {
            val startTimes = System.currentTimeMillis()
            // A channel with room for one value, passed to awaitKochavaAttribution along with the
            // context and id.
            val attributionChannel = Channel<Pair<String, String>?>(1)
            var result: Bundle? = null
            var channel: String? = null
            var subChannel: String? = null
            // A null kochavaId skips the lookup, which leaves channel null and makes the
            // Deferred's value null.
            AttributionContext.config.kochavaId?.let {
                KochavaAttributionSource.instance.awaitKochavaAttribution(
                    AttributionContext.context,
                    it,
                    attributionChannel
                )?.let {
                    // The returned pair gives the channel first and the sub-channel second.
                    channel = it.first
                    subChannel = it.second
                }
            }

            channel?.let {
                // An empty channel string counts as no attribution, so no Bundle is built.
                if (it.isNotEmpty()) {
                    Bundle().apply {
                        putInt(KEY_CHANNEL_TYPE, 2)
                        putString(KEY_CHANNEL, channel)
                        putString(KEY_SUB_CHANNEL, subChannel)
                        // Leftover time is the timeout minus the elapsed time, floored at zero by
                        // minOf. A 5000 ms timeout with 1200 ms elapsed gives 3800; with 7000 ms
                        // elapsed it gives 0.
                        putLong(
                            KEY_LEFTOVER_TIME,
                            AttributionContext.config.timeout - minOf(
                                AttributionContext.config.timeout,
                                System.currentTimeMillis() - startTimes
                            )
                        )
                        result = this
                    }
                }
            }

            // Only a built Bundle reaches the listener, and also returns it unchanged, so it is
            // also the Deferred's value.
            result?.also {
                AttributionContext.listener.onGetKochava(result!!)
            }
        }

    //install referrer的Deferred
    val ATTRIBUTION_TASK_INSTALL_REFERRER =
        GlobalScope.async(start = CoroutineStart.LAZY) {
            val startTimes = System.currentTimeMillis()
            var channel: String? = null
            var subChannel: String? = null
            var result: Bundle? = null
            // Same shape as the KochavaAttributionSource lookup but with type 3, and the Bundle is
            // only returned, never passed to the listener.
            InstallReferrerSource.instance.fetchInstallReferrer(AttributionContext.context)
                ?.let {
                    channel = it.first
                    subChannel = it.second
                }
            channel?.let {
                if (it.isNotEmpty()) {
                    result = Bundle().apply {
                        putInt(KEY_CHANNEL_TYPE, 3)
                        putString(KEY_CHANNEL, channel)
                        putString(KEY_SUB_CHANNEL, subChannel)
                        putLong(
                            KEY_LEFTOVER_TIME,
                            AttributionContext.config.timeout - minOf(
                                AttributionContext.config.timeout,
                                System.currentTimeMillis() - startTimes
                            )
                        )
                    }
                }
            }
            result
        }

    //通过接口以gaid获取clickId的Deferred
    val ATTRIBUTION_TASK_VIDMATE_APK_POSTBACK_LIGHTSAIL =
        GlobalScope.async(start = CoroutineStart.LAZY) {
            val startTimes = System.currentTimeMillis()
            val context = AttributionContext.context
            var result: Bundle? = null

            var value: String? = null
            // The advertising id is cached in AttributionConstants.TAG and shared with the other
            // postback lookup, so a lookup that finds it already set skips the query.
            if (AttributionConstants.TAG == null) {
                // A missing ads identifier library or any other failure leaves TAG null, so the
                // block below is skipped and the value is null.
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    AttributionConstants.TAG = adInfo.id
                }
                catch (e: NoClassDefFoundError) {
                }
                catch (e: Exception) {
                }
            }
            // When config.debug is set, the configured postbackSuffix is appended to the id before
            // it is sent, and the same string is stored under KEY_GAID.
            AttributionConstants.TAG?.also { id ->
                value = if (AttributionContext.config.debug) {
                    "$id${AttributionContext.config.postbackSuffix}"
                } else {
                    id
                }

                value.let {
                    val clickId = PostBackRepository.serviceLazy.fetchClickId(
                        AttributionContext.context,
                        "https://clickid-a.example/promote/get/clickid",
                        it
                    )
                    // Only a non-empty click id yields a type 4 Bundle; a null or empty one leaves
                    // the value null.
                    if (!clickId.isNullOrEmpty()) {
                        result = Bundle().apply {
                            putInt(KEY_CHANNEL_TYPE, 4)
                            putString(KEY_GAID, it)
                            putString(KEY_CLICK_ID, clickId)
                            putString(KEY_CHANNEL, "vdm_not_gp")
                            putLong(
                                KEY_LEFTOVER_TIME,
                                AttributionContext.config.timeout - minOf(
                                    AttributionContext.config.timeout,
                                    System.currentTimeMillis() - startTimes
                                )
                            )
                        }
                    }
                }
            }
            result
        }

    //通过接口以gaid获取clickId的Deferred
    val ATTRIBUTION_TASK_VIDMATE_APK_POSTBACK_MASTER =
        GlobalScope.async(start = CoroutineStart.LAZY) {
            // Same as the lookup above except for the endpoint it queries.
            val startTimes = System.currentTimeMillis()
            val context = AttributionContext.context
            var result: Bundle? = null

            var value: String? = null
            if (AttributionConstants.TAG == null) {
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    AttributionConstants.TAG = adInfo.id
                }
                catch (e: NoClassDefFoundError) {
                }
                catch (e: Exception) {
                }
            }
            AttributionConstants.TAG?.also { id ->
                value = if (AttributionContext.config.debug) {
                    "$id${AttributionContext.config.postbackSuffix}"
                } else {
                    id
                }

                value.let {
                    val clickId = PostBackRepository.serviceLazy.fetchClickId(
                        AttributionContext.context,
                        "https://clickid-b.example/get/clickid",
                        it
                    )
                    if (!clickId.isNullOrEmpty()) {
                        result = Bundle().apply {
                            putInt(KEY_CHANNEL_TYPE, 4)
                            putString(KEY_GAID, it)
                            putString(KEY_CLICK_ID, clickId)
                            putString(KEY_CHANNEL, "vdm_not_gp")
                            putLong(
                                KEY_LEFTOVER_TIME,
                                AttributionContext.config.timeout - minOf(
                                    AttributionContext.config.timeout,
                                    System.currentTimeMillis() - startTimes
                                )
                            )
                        }
                    }
                }
            }
            result
        }

    fun init(
        context: Context,
        save2Database: Boolean,
        config: AttributionConfig,
        retrofit: Retrofit? = null,
        listener: ChannelListener
    ) {

        // Must run before any Deferred starts, because they read these fields. The stored context
        // is the application context, while ChannelResolver gets the caller's context and
        // listener.
        AttributionContext.context = context.applicationContext
        AttributionContext.listener = listener
        AttributionContext.save2Database = save2Database
        AttributionContext.config = config

        ChannelResolver.instance.init(context, listener)
    }

    /** 初始化网络库并获取默认的Retrofit */
    suspend fun getDefaultRetrofit(context: Context): Retrofit? {
        // Configures the shared network library with logging, public params from
        // DefaultParamFetcher, a placeholder base URL and a Gson converter, then returns its
        // Retrofit.
        NetworkManager.init(
            context.applicationContext,
            OkNetworkConfig.Builder()
                .okHttpLogging(true)
                .enablePublicParam(emptyList(), DefaultParamFetcher())
                .setBaseUrl("https://www.placeholder.example")
                .setConverterFactories(listOf(GsonConverterFactory.create(Gson())))
                .build()
        )
        return NetworkManager.getRetrofit()
    }

    /**
     * 占位用的基础URL
     */
    private const val PLACE_HOLDER_URL = "https://www.placeholder.example"

    /**
     * 超时时间
     */
    const val TIME_OUT = 40 * 1000L
}
