/*
 * Holds two ad configuration lookups: an ad unit id by ad type, and whether ads may show in a
 * named location. The location check tests the name against FirebaseRepository's banLocations
 * list.
 */
package app.ads

import app.firebase.FirebaseRepository

object Utils {
    /** The ad unit ids by ad type; none are configured in this build, so every id is blank. */
    private val adIds = HashMap<Int, String>()

    fun getAdID(type: Int): String {
        return adIds[type] ?: ""
    }

    /** Ads show unless the location is one the remote config bans. */
    fun isShowAdLocation(type: Int, location: String): Boolean {
        return !FirebaseRepository.getOrCreateInstance().banLocations.contains(location)
    }
}
