/*
 * Turns the first server of one city into a Proxy: it decodes that server's config text through
 * Coder, parses the result with SettingsStore's Gson into a Proxy, and stamps the city's and
 * server's identifiers onto it. The result is null only when the city has no server; a failed
 * parse still returns a triple whose proxy is null.
 */
package com.miderex.sdk.connection

import android.content.Context
import app.location2.ConnectionRepository
import app.location2.SettingsStore
import com.miderex.core.model.Proxy
import com.miderex.sdk.Coder
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList

/**
 * single proxy fetcher
 */
internal class SingleProxyFetcher(
    private val cityVo: CityWithOneServerVo,
    private val context: Context
) {

    suspend fun fetch(): Triple<Proxy?, CityWithOneServerVo, ServersList.Server>? {
        val serverVo = cityVo.serversList?.firstOrNull()
        if (serverVo == null) {
            ConnectionRepository.logE(ConnectionRepository.TAG, { "no server in city ${cityVo.cityId}" })
            return null
        }
        val encoded = serverVo.config?.trim()
        // The trimmed config is nullable when the server has none, and the decode is awaited here,
        // so fetch suspends until it completes.
        var decryptedPack = Coder.decodeAsync(context, encoded, null).await()
        ConnectionRepository.logI(ConnectionRepository.TAG, { "decrypted pack length: ${decryptedPack?.length}" })
        var proxy = try {
            SettingsStore.gson.fromJson(decryptedPack, Proxy::class.java)
        } catch (e: Exception) {
            ConnectionRepository.logE(ConnectionRepository.TAG, { "proxy conversion failed, decoding again" })
            // decode once more and retry the conversion
            try {
                decryptedPack = Coder.decodeAsync(context, encoded, null).await()
                SettingsStore.gson.fromJson(decryptedPack, Proxy::class.java)
            } catch (e: Exception) {
                // A second failure gives a null proxy instead of an exception, so callers must
                // check the first element of the triple.
                null
            }
        }
        proxy?.let { it.abbreviation = cityVo.abbreviation }
        proxy?.let { it.premium = cityVo.isPremium }
        proxy?.let { it.cityId = cityVo.cityId }
        proxy?.let { it.serverId = serverVo.serverId }
        proxy?.let { it.groupId = cityVo.groupId }
        return Triple(proxy, cityVo, serverVo)
    }
}
