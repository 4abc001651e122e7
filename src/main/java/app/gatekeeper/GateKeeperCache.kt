/*
 * Stores gate keeper flags per app id in nested concurrent maps keyed by name, where a later
 * duplicate name overwrites an earlier one. putGateKeepers replaces an app's whole set, and
 * getGateKeepers returns a list, or null for an unknown app.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperCache {

    private val cache = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? {
        val gateKeeperMap = cache[appId]
        return gateKeeperMap?.map { it.value }
    }

    fun putGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val gateKeeperMap = ConcurrentHashMap<String, GateKeeper>()

        gateKeeperList.forEach {
            gateKeeperMap[it.name] = it
        }

        cache[appId] = gateKeeperMap
    }
}
