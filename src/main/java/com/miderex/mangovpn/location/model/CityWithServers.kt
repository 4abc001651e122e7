/*
 * Caches a city with its servers, stamped with the creation time unless another time is given.
 */
package com.miderex.mangovpn.location.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class CityWithServers(
    @SerializedName("c")
    var city: CityList.City?,
    @SerializedName("s")
    var servers: List<ServersList.Server>?,
    @SerializedName("as")
    var isAutoSelect: Boolean = false,
    @SerializedName("u")
    var updateTime: Long = System.currentTimeMillis(),
) {
    /**
     * True once more than 24 hours have passed since updateTime.
     */
    fun isOutdated(): Boolean = System.currentTimeMillis() - updateTime > 1000 * 3600 * 24
}
