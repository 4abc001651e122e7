/*
 * Turns the selected city entry into a Server and hands it to every status listener registered on
 * the repository.
 */
package com.miderex.sdk

import com.miderex.core.model.Proxy
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.model.Server

class ServerSelectedNotifier(
    private val repository: VpnRepository,
    private val selected: Triple<Proxy, CityWithOneServerVo, ServersList.Server>
) {

    fun notifySelected() {
        repository.statusListeners.forEach { listener ->
            val vo = selected.second
            // Only the triple's second element is read, and a new Server is built for each
            // listener; id, config and rating come from the first serversList entry, with id
            // falling back to -1 and the other two to null when the list is null or empty.
            listener.onServerSelected(
                Server(
                    vo.cityId,
                    vo.cityName,
                    vo.nation,
                    vo.abbreviation,
                    vo.isPremium,
                    vo.serversList?.let { it.firstOrNull()?.serverId } ?: -1,
                    vo.serversList?.let { it.firstOrNull()?.config },
                    vo.serversList?.let { it.firstOrNull()?.rating },
                    vo.groupId
                )
            )
        }
    }

}
