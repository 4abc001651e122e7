/*
 * Turns a numeric reward error code into text for the user, mostly from string resources.
 * getToastString runs the same lookup under another name.
 */
package app.net

import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication

object RewardErrorMessages {

    fun getToastString(errorCode: Int?): String = getErrorMessage(errorCode)

    /**
     * Each resource case falls back to "unknown error" when the app context is null, and a null or
     * unlisted code gives the same text. Two pairs of codes share a message each, and three codes
     * share one result.
     */
    fun getErrorMessage(errorCode: Int?): String {

        return when (errorCode) {
            65546 -> {
                AppApplication.appContext?.getString(R.string.rewarded_error_type_enter_each_other_code)
                    ?: "unknown error"
            }

            65543 -> {
                AppApplication.appContext?.getString(R.string.rewarded_error_type_have_got_reward)
                    ?: "unknown error"
            }

            65542 -> {
                AppApplication.appContext?.getString(R.string.rewarded_error_type_invite_code_65542)
                    ?: "unknown error"
            }

            65547 -> {
                AppApplication.appContext?.getString(R.string.rewarded_error_type_invite_code_65547)
                    ?: "unknown error"
            }

            65541, 65545 -> {
                AppApplication.appContext?.getString(R.string.invalid_promo_code)
                    ?: "unknown error"
            }

            65544, 65540 -> {
                "Promo code error, please try again!"
            }

            65539, 65538, 65537 -> {
                ""
            }

            else -> {
                "unknown error"
            }
        }

    }

}
