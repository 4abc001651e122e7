/*
 * Builds a log message about the device network only when invoked. It combines the given operator
 * and country-language strings with the SIM operator and phone type, both read from DeviceStore's
 * TelephonyManager at that moment.
 */
package app.location2

import android.telephony.TelephonyManager
import carrier.config.DeviceStore

class NetworkInfoReport(private val networkOperator: String, private val countryAndLanguage: String) :
    () -> Any {
    override fun invoke(): Any {

        // If reading simOperator throws or gives null, "100000" is used instead. A missing
        // TelephonyManager matches no branch, so the phone type reads "unknown".
        return "networkOperator is=${networkOperator} simOperator is=${
            runCatching { DeviceStore.instance.telephonyManager?.simOperator }.getOrNull() ?: "100000"
        } phoneType=${
            when (DeviceStore.instance.telephonyManager?.phoneType) {
                TelephonyManager.PHONE_TYPE_GSM -> "gsm"
                TelephonyManager.PHONE_TYPE_CDMA -> "cdma"
                TelephonyManager.PHONE_TYPE_SIP -> "sip"
                TelephonyManager.PHONE_TYPE_NONE -> "none"
                else -> "unknown"
            }
        } countryAndLanguage is=$countryAndLanguage "

    }
}
