/*
 * Reports two stored notification preferences as log text.
 */
package com.miderex.sdk

import carrier.config.DeviceStore

internal object EnableNotificationStateMessage : () -> String {
    override fun invoke(): String {
        val enableNotification = DeviceStore.instance.prefs.getInt("enableNotification", 0)
        val daemonNotification = DeviceStore.instance.prefs.getBoolean("daemonNotification", true)
        // The first value reduces to enableNotification != 1, so a missing key (0) gives true, 1
        // gives false and 2 gives true.
        return "enable notification=${enableNotification == 0 || enableNotification != 1} daemon notification=$daemonNotification"
    }
}
