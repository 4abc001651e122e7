/*
 * Records whether the keep-alive notification is enabled and applies that choice. When enabled and
 * already shown, the notification is redrawn with text chosen by the binder's error code. Any
 * other case stops the foreground state and cancels the notification.
 */
package com.miderex.core

import android.app.NotificationManager
import android.content.Context
import com.miderex.core.BaseVpnService.VpnServiceBinder

suspend fun BaseVpnService.changeVpnNotificationSuspend(enable: Boolean, binder: VpnServiceBinder) {
    enableNotification = enable
    if (enable && hasShownAllTimeNotification) {
        showKeepAliveNotification(mConfigureIntent,
                if (binder.errorCode == 2) initialNotificationContent
                else "Tap to connect", false)
    } else {
        stopForeground(true)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(BaseVpnService.ONGOING_NOTIFICATION_ID)
    }
}
