package app.attribution

import android.os.Bundle

suspend fun fetchChannelBundleLeftover(resolver: ChannelResolver, bundle: Bundle?, providers: List<ProviderEntry>, mutex: ed.a_2, results: ArrayList<String?>, timeout: Long): Bundle? {
    return if (bundle == null) {
        resolver.awaitFirstResult(timeout, providers)
    } else {
        // Retry with the time left over from the previous attempt, keeping the old bundle if nothing new arrives
        val leftoverTime = bundle.getLong("leftover_time", timeout)
        val result = resolver.awaitFirstResult(leftoverTime, providers)
        // A null result keeps the earlier bundle rather than dropping it.
        result ?: bundle
    }
}
