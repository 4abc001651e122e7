package app.attribution

import android.os.Bundle
import kotlinx.coroutines.selects.SelectBuilder

suspend fun fetchChannelBundleLeftover(resolver: ChannelResolver, bundle: Bundle?, providers: List<ProviderEntry>, mutex: SelectBuilder<Bundle?>, results: List<ProviderEntry>, timeout: Long): Bundle? {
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
