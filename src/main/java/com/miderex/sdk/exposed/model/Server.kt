/*
 * Gson model for one server entry, mapping short JSON keys to readable property names. The
 * companion constants name the integer values that groupId may hold.
 */
package com.miderex.sdk.exposed.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Server(
    @SerializedName("cid")
    var cityId: Int,

    @SerializedName("cty")
    var cityName: String?,

    @SerializedName("crty")
    var nation: String?,

    @SerializedName("abrv")
    var abbreviation: String?,

    @SerializedName("isp")
    var isPremium: Boolean = false,

    @SerializedName("id")
    var serverId: Int,

    @SerializedName("conf")
    var config: String?,

    @SerializedName("ss")
    var rating: String?,

    @SerializedName("groudId")
    var groupId: Int
) {
    /**
     * Kept as well, so these group values stay available to code that reads them by reflection.
     */
    @Keep
    companion object {
        const val GROUP_NORMAL = 1
        const val GROUP_PREMIUM = 2
        const val GROUP_VIP = 3
        const val GROUP_ADS = 4
    }
}
