/*
 * Creates the VPN status notification channel through NotificationChannelHelper. init does nothing
 * below API 26, which has no channels, or while AppApplication.appContext is still null, so it
 * must run after the application sets that context. One lazily made instance is shared.
 */
package notification

import android.os.Build
import com.miderex.mangovpn.AppApplication
import notifications.NotificationChannelHelper

/** Registers the VPN status notification channel (the one the settings screen checks). */
class AppNotificationManager private constructor() {

    fun init() {
        val context = AppApplication.appContext ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.createChannel(context, "sailing service", "VPN STATUS")
        }
    }

    companion object {
        @get:JvmName("instanceValue")
        private val instance: AppNotificationManager by lazy { AppNotificationManager() }

        @JvmStatic
        fun getInstance(): AppNotificationManager = instance
    }
}
