package app.location2

import analysis.BuryingPoint
import android.content.Context
import com.miderex.core.model.Proxy
import com.miderex.sdk.Coder
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.model.Server

/**
 * Decodes the server's config into a [Proxy] (decoding once more if parsing fails), fills in the
 * server details and returns it with the matching [CityWithOneServerVo] and the server itself.
 */
internal suspend fun connectingResultCoroutine(
    server: ServersList.Server,
    context: Context,
    exposedServer: Server,
): Triple<Proxy?, CityWithOneServerVo, ServersList.Server> {
    val rawConfig = server.config?.trim()
    // A null config stays null; otherwise surrounding whitespace is trimmed before decoding.
    var decoded = Coder.decodeAsync(context, rawConfig, null).await()
    val proxy = try {
        SettingsStore.instance.gson.fromJson(decoded, Proxy::class.java)
    } catch (ignored: Exception) {
        // The retry repeats the same decode; if parsing fails again, proxy is null but the city is
        // still returned.
        try {
            decoded = Coder.decodeAsync(context, rawConfig, null).await()
            SettingsStore.instance.gson.fromJson(decoded, Proxy::class.java)
        } catch (ignored: Exception) {
            null
        }
    }
    // The decoded config carries none of these, so copy them from the selected server.
    proxy?.let {
        it.abbreviation = exposedServer.abbreviation
        it.premium = exposedServer.isPremium
        it.cityId = exposedServer.cityId
        it.serverId = exposedServer.serverId
        it.groupId = exposedServer.groupId
    }
    // Built from the selected server alone, so the city lists just this one server.
    val best = CityWithOneServerVo(
        exposedServer.cityId,
        listOf(server),
        exposedServer.cityName,
        exposedServer.nation,
        exposedServer.abbreviation,
        null,
        exposedServer.isPremium,
        exposedServer.groupId,
    )
    BuryingPoint.step(8)
    return Triple(proxy, best, server)
}
