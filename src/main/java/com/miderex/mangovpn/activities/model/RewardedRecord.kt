package com.miderex.mangovpn.activities.model

import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication

/** The reward records the backend returns for this device (RewardsApi.getRewards). */
class RewardedRecord(
    @JvmField val isSuccess: Boolean = false,
    val records: List<Record>? = null
) {
    fun isSuccess(): Boolean = isSuccess

    class Record(
        val recordTime: Long = 0,
        val rewardTime: String? = null,
        val rewardReason: String? = null,
        val rewardContent: String? = null
    ) {
        companion object {
            /** The placeholder row shown when there are no records: every field is the no-data text. */
            fun empty(): Record {
                val noData = AppApplication.getAppContext()!!.getString(R.string.invitation_no_data)
                return Record(0, noData, noData, noData)
            }
        }
    }
}

/** The backend's answer to a promo code (RewardsApi.verifyPromoCode); rewarded is in days. */
class RewardedResult(
    val isSuccess: Boolean = false,
    val errno: Int = 0,
    val rewarded: Int? = null
)
