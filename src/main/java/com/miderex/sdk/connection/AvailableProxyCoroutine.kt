/*
 * Turns a city's first server into a usable proxy by decoding the server's config string, parsing
 * it as JSON into a Proxy and returning the proxy paired with its server. A null result means one
 * of three things: there is no usable first server, decoding or parsing failed on both tries, or
 * the proxy was judged invalid or blocked. In the last case the server is also marked unavailable.
 */
package com.miderex.sdk.connection

import android.content.Context
import com.miderex.core.model.Proxy
import com.miderex.sdk.Coder
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.VpnManager
import app.location2.SettingsStore
import kotlin.jvm.internal.Ref

internal suspend fun availableProxyCoroutine(
    vo: CityWithOneServerVo,
    context: Context?,
): Pair<Proxy, ServersList.Server>? {
    var proxy: Proxy?
    val server: ServersList.Server? = vo.serversList?.firstOrNull()?.takeIf {
        !it.unavailable
    }
    if (server == null) return null
    val apiSource = server.config?.trim()
    val decoded = Ref.ObjectRef<String?>()
    decoded.element = Coder.decodeAsync(context, apiSource, null).await()
    // debug message only; it is not logged here
    DecodedDataMessage(decoded)

    val startTimeMillis = System.currentTimeMillis()
    proxy = try {
        SettingsStore.gson.fromJson(decoded.element, Proxy::class.java)
    } catch (e: Exception) {
        VpnManager.debugger?.onEveryStepTimeConsumed(
            "decode candidate server error=${e.message}",
            System.currentTimeMillis() - startTimeMillis
        )
        // On a parse failure, decodes the same trimmed config once more and parses again. A second
        // failure gives a null proxy.
        try {
            decoded.element = Coder.decodeAsync(context, server.config?.trim(), null).await()
            SettingsStore.gson.fromJson(decoded.element, Proxy::class.java)
        } catch (ex: Exception) {
            null
        }
    }
    if (proxy != null) {
        VpnManager.debugger?.onEveryStepTimeConsumed(
            "decode candidate server to proxy=${vo.serversList?.firstOrNull()?.serverId}",
            System.currentTimeMillis() - startTimeMillis
        )
    }
    // Copies the city's abbreviation onto the proxy before the validity checks.
    proxy?.abbreviation = vo.abbreviation
    return if (proxy?.isInvalid() == true || proxy?.isBlocked() == true) {
        // Flags the server so that the takeIf check above rejects it on the next call with the
        // same object.
        server.unavailable = true
        null
    } else if (proxy != null) {
        proxy to server
    } else {
        null
    }
}
