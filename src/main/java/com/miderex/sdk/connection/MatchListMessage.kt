/*
 * Lazily builds a debug line listing the match list with the city names of normal and premium
 * servers. Each group is deduplicated by city id, keeping the first entry, and premium entries
 * also show their status.
 */
package com.miderex.sdk.connection

import com.miderex.sdk.connection.model.AllServers2
import kotlin.jvm.internal.Ref

class MatchListMessage(
    private val matchList: Ref.ObjectRef<List<Int>?>,
    private val servers: AllServers2,
) : Function0<String> {
    override fun invoke(): String = "match list is=${matchList.element} normalServerCities=${servers.normalServers?.distinctBy {
        it.cityId
    }?.joinToString(" ") {
        "${it.cityName}"
    }} premiumServerCities=${servers.premiumServers?.distinctBy {
        it.cityId
    }?.joinToString(" ") {
        "${it.cityName} ${it.status}"
    }}"
}
