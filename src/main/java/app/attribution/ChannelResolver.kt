package app.attribution

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.miderex.attribution.ChannelListener
import com.miderex.attribution.ChannelManager
import com.meituan.android.walle.WalleChannelReader
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 渠道归因解析器。
 *
 * 按优先级顺序返回首个获取到有效渠道数据的 Bundle，获取不到则使用默认渠道数据。
 */
class ChannelResolver {

    companion object {
        val instance by lazy { ChannelResolver() }
    }

    val requested = AtomicBoolean(false)
    val delivered = AtomicBoolean(false)

    /** Starts resolving on the attribution dispatcher unless a resolution is already running. */
    fun init(context: Context, listener: ChannelListener) {
        // compareAndSet lets only the first call launch work, and nothing shown resets requested,
        // so later calls do nothing even if that run fails.
        if (requested.compareAndSet(false, true)) {
            GlobalScope.launch(AttributionContext.dispatcher) { initChannel(context, listener) }
        }
    }

    /**
     * 解析渠道信息并通过 listener 回调。
     *
     * @param context 上下文
     * @param listener 渠道监听器
     */
    suspend fun resolveChannel(
        context: Context,
        listener: ChannelListener
    ) {
        val apiKey = AttributionContext.config.kochavaId

        // 先读取已保存的安装渠道
        val storedChannel = ChannelRepository.installChannel.first()
        // A full resolution runs only when no install channel has been saved yet and attribution
        // is enabled; otherwise only the Kochava tracker is set up.
        if (storedChannel == null && AttributionContext.enabled) {
            // 尝试获取 Walle 渠道
            val walleChannel = getWalleChannel(context)

            // A non-blank Walle channel other than "gp" is used directly as a type 1 result, and
            // no attribution tasks are raced.
            if (walleChannel != null && walleChannel.trim().isNotEmpty() &&
                walleChannel != "gp" && storedChannel != "google-play"
            ) {
                // 来自 Walle 多渠道
                val subChannel = ChannelRepository.subChannel.first()
                // The tracker is configured only for a non-empty key, so the !! below cannot see
                // null.
                if (!TextUtils.isEmpty(apiKey)) {
                    KochavaAttributionSource.instance
                        .configureTracker(context, apiKey!!)
                }
                val bundle = Bundle().apply {
                    putInt("type", 1)
                    putString("channel", walleChannel.trim())
                    putString("sub_channel", subChannel)
                }
                deliverResult(bundle, listener)
            } else {
                // 获取多渠道
                val defaultResultTask = ChannelManager.ATTRIBUTION_TASK_TIMEOUT

                // The timeout task is always at index 0, and the select below relies on that
                // position.
                val attributes = mutableListOf<Deferred<Bundle?>>()
                attributes.add(defaultResultTask)

                if (AttributionContext.config.enableKochava) {
                    attributes.add(ChannelManager.ATTRIBUTION_TASK_KOCHAVA)
                }
                if (AttributionContext.config.enableInstallReferrer) {
                    attributes.add(ChannelManager.ATTRIBUTION_TASK_INSTALL_REFERRER)
                }
                // At most one postback task is added, and the Lightsail one takes precedence when
                // both flags are set.
                if (AttributionContext.config.enableVidmatePostbackLightsail) {
                    attributes.add(ChannelManager.ATTRIBUTION_TASK_VIDMATE_APK_POSTBACK_LIGHTSAIL)
                } else if (AttributionContext.config.enableVidmatePostbackMaster) {
                    attributes.add(ChannelManager.ATTRIBUTION_TASK_VIDMATE_APK_POSTBACK_MASTER)
                }

                val timeout = AttributionContext.config.timeout

                // 使用 select 等待第一个结果
                val result = select<Bundle?> {
                    // Each clause gets the tasks other than itself and the timeout. For example,
                    // with [timeout, Kochava, referrer], the Kochava clause gets [referrer] and
                    // the referrer clause gets [Kochava].
                    attributes.forEachIndexed { index, task ->
                        val others = mutableListOf<Deferred<Bundle?>>()
                        attributes.forEachIndexed { j, attr ->
                            if (j != 0 && index != j) others.add(attr)
                        }

                        // Whichever Deferred completes first picks its clause. If the timeout
                        // wins, the result is null; index 1 and all later indices go through
                        // different helper functions.
                        when (index) {
                            0 -> task.onAwait { null }
                            1 -> task.onAwait {
                                fetchChannelBundle(
                                    this@ChannelResolver, it, others, this, attributes, timeout
                                )
                            }
                            else -> task.onAwait {
                                fetchChannelBundleLeftover(
                                    this@ChannelResolver, it, others, this, attributes, timeout
                                )
                            }
                        }
                    }
                }

                // A null result, from the timeout or from a helper, falls back to the configured
                // default bundle.
                val resultBundle = result ?: AttributionContext.defaultBundle
                // The delivered flag ensures this resolver instance passes a result to the
                // listener at most once.
                if (delivered.compareAndSet(false, true)) {
                    deliverResult(resultBundle, listener)
                }
            }
        } else {
            // 已有渠道信息或未启用时，仅初始化 Kochava
            if (!TextUtils.isEmpty(apiKey)) {
                KochavaAttributionSource.instance
                    .configureTracker(context, apiKey!!)
            }
        }
    }

    fun deliverResult(
        bundle: Bundle,
        listener: ChannelListener
    ) {
        // If a key is missing or null, the channel defaults to "gp" and the sub-channel to an
        // empty string.
        val channel = bundle.getString("channel", "gp")
        val subChannel = bundle.getString("sub_channel", "")

        // Both values are saved before the listener runs, so a later resolveChannel call finds a
        // stored channel and takes the tracker-only branch.
        ChannelRepository.setInstallChannel(channel)
        ChannelRepository.setSubChannel(subChannel)

        listener.onGetChannel(bundle)
    }

    /**
     * 获取 Walle 渠道（处理 Walle 未集成的情况）
     */
    private fun getWalleChannel(context: Context): String? {
        var channel: String? = null
        try {
            // Only NoClassDefFoundError is caught, so a build without the Walle library yields
            // null, while any other failure propagates.
            channel = WalleChannelReader.getChannel(context)
        } catch (e: NoClassDefFoundError) {
            // Walle 未集成，跳过
        }
        return channel
    }

    /**
     * 依次等待各任务，在总超时内返回第一个非空 Bundle。
     */
    suspend fun awaitFirstResult(timeout: Long, results: List<Deferred<Bundle?>>): Bundle? {
        // All tasks share one time budget. With a 3000 ms timeout, if the first task returns null
        // after 2000 ms, the second gets about 1000 ms.
        val startTime = System.currentTimeMillis()
        for (result in results) {
            // A task that has already completed with a non-null result is returned at once, even
            // after the budget is used up.
            if (result.isCompleted) {
                if (result.await() != null) return result.await()
            }
            val elapsed = System.currentTimeMillis() - startTime
            // Once the budget is spent, remaining is 0, and withTimeoutOrNull then returns null
            // without waiting for the task.
            val remaining = maxOf(0L, timeout - elapsed)
            val res = withTimeoutOrNull(remaining) { result.await() }
            if (res != null) return res
        }
        return null
    }
}
