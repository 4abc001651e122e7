/*
 * Shows the connecting notification only when notifications are enabled and it was shown before.
 */
package com.miderex.core

suspend fun BaseVpnService.showConnectingNotificationSuspend() {
    if (enableNotification)
        if (hasShownAllTimeNotification) showConnectingNotification(mConfigureIntent)
}
