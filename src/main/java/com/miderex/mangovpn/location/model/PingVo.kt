/*
 * Wraps a status reply into two flags, each true only when its code equals 1.
 */
package com.miderex.mangovpn.location.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class PingVo(
    @SerializedName("status")
    var status: Int,
    @SerializedName("group")
    var group: Int,  // 1:premium
) {
    val isAvailable: Boolean
        get() = status == 1

    val isPremium: Boolean
        get() = group == 1
}
