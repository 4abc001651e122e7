/*
 * Logs a VIP click under one of twelve event names, chosen by whether the user has an account and
 * by the numeric source.
 */
package app.analysis

import android.os.Bundle

import app.firebase.FirebaseRepository

object VipClickEventLogger {
    suspend fun log(isAccount: Boolean, source: Int) {
        // Both branches use the same source mapping; the account names only add an "_account"
        // suffix.
        if (isAccount) {
            FirebaseRepository.instance.analytics?.logEvent(
                when (source) {
                    1 -> "vip_icon_click_account"
                    2 -> "vip_sidebar_click_account"
                    3 -> "vip_premium_click_account"
                    4 -> "vip_disconnect_result_click_account"
                    5 -> "vip_invite_click_account"
                    else -> "vip_other_click_account"
                },
                Bundle().apply {
                    // The raw source is also sent as a string, so "other" events keep the original
                    // number.
                    putString("source", source.toString())
                }
            )
        } else {
            FirebaseRepository.instance.analytics?.logEvent(
                when (source) {
                    1 -> "vip_icon_click"
                    2 -> "vip_sidebar_click"
                    3 -> "vip_premium_click"
                    4 -> "vip_disconnect_result_click"
                    5 -> "vip_invite_click"
                    else -> "vip_other_click"
                },
                Bundle().apply {
                    putString("source", source.toString())
                }
            )
        }
    }
}
