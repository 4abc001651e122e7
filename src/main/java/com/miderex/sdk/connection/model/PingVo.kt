/*
 * Holds a ping reply parsed by Gson (status, group and a raw "waiting" value) and derives
 * availability, the premium group and a rescaled rating from them.
 */
package com.miderex.sdk.connection.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlin.math.pow

@Keep
data class PingVo(
    @SerializedName(value = "status")
    var status: Int,
    @SerializedName(value = "group")
    var group: Int,
    @SerializedName(value = "waiting")
    var rating: Int = 0
) {

    /**
     * Divides by 3.981, then raises to 1.4286. For example, rating 40 gives 10.048^1.4286, about
     * 27.
     */
    val realRating: Int
        get() = (rating / 3.981f).pow(1.4286f).toInt()

    val isAvailable: Boolean
        get() = status == 1

    val isPremium: Boolean
        get() = group == 1

    override fun toString(): String {
        return "PingVo(status=$status, group=$group)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PingVo) return false

        if (status != other.status) return false
        if (group != other.group) return false
        if (rating != other.rating) return false

        return true
    }

    override fun hashCode(): Int {
        var result = status
        result = 31 * result + group
        result = 31 * result + rating
        return result
    }
}
