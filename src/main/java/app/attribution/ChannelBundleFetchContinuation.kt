/*
 * Returns the given bundle if it is non-null; otherwise waits up to timeout for the first provider
 * result via awaitFirstResult.
 */
package app.attribution

import android.os.Bundle
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.selects.SelectBuilder

/** One attribution task that ChannelResolver races. */
typealias ProviderEntry = Deferred<Bundle?>

suspend fun fetchChannelBundle(resolver: ChannelResolver, bundle: Bundle?, providers: List<ProviderEntry>, mutex: SelectBuilder<Bundle?>, results: List<ProviderEntry>, timeout: Long): Bundle? = bundle ?: resolver.awaitFirstResult(timeout, providers)
