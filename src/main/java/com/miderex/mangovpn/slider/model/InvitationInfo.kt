/*
 * Gson model of invitation data with short JSON keys. getNoAdsLeftOverDays reads the remaining
 * value as seconds and rounds it up to whole days, and showNoAds checks that at least one day is
 * left.
 */
package com.miderex.mangovpn.slider.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.TimeZone

@Keep
data class InvitationInfo(
    @SerializedName("e")
    var errno: Int,
    @SerializedName("ic")
    var invitationCode: String,
    @SerializedName("iv")
    var invitees: Int = 0,
    @SerializedName("rw")
    var rewardAdsFreeDays: Int? = null,
    @SerializedName("rm")
    var leftOverAdsFreeDays: Long? = null
) {
    private val startTimeStamp = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
    private fun getNowLeftOverDays(): Long {
        // Seconds elapsed since this object was created, never negative
        val seconds = ((Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time - startTimeStamp) / 1000).let { time ->
            if (time <= 0L) {
                0L
            } else {
                time
            }
        }
        // A null remaining value gives 0, and a negative one is clamped to 0.
        return (leftOverAdsFreeDays ?: (seconds - seconds)).let { dayLeftSeconds ->
            if (dayLeftSeconds >= 0L) {
                dayLeftSeconds
            } else {
                0L
            }
        }
    }

    /**
     * For example, 90000 seconds / 86400 is about 1.04, and ceil gives 2 days; 0 seconds gives 0
     * days.
     */
    fun getNoAdsLeftOverDays() = kotlin.math.ceil((getNowLeftOverDays().toDouble() / 86400f)).toInt().apply {
        LeftOverDays(this)
    }

    /**
     * Success here means code 0, unlike the feedback replies, which use 200.
     */
    val isSuccess: Boolean
        get() = errno == 0

    fun showNoAds(): Boolean = getNoAdsLeftOverDays().let {
        it >= 1
    }
}
