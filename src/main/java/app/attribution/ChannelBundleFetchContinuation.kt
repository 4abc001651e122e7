package app.attribution

import android.os.Bundle

/**
 * A bundle already present is returned as is; only null starts a wait.
 */
private suspend fun fetchChannelBundle(resolver: ChannelResolver, bundle: Bundle?, providers: List<ProviderEntry>, mutex: ed.a_2, results: ArrayList<String?>, timeout: Long): Bundle? = bundle ?: resolver.awaitFirstResult(timeout, providers)
