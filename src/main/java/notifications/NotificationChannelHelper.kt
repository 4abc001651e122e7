/*
 * Registers a low-importance notification channel and reports whether notifications posted to a
 * given channel would show. isChannelEnabled calls createChannel when the system has no channel
 * with that id, so querying a channel can also create it.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat

object NotificationChannelHelper {

    @RequiresApi(Build.VERSION_CODES.O)
    fun createChannel(
        context: Context,
        channelId: String,
        channelName: String
    ): NotificationChannel {
        // Low importance, and private on the lock screen. If the user later changes this channel,
        // registering the same id again does not raise its importance.
        val channel =
            android.app.NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        channel.lightColor = Color.BLUE
        channel.lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
        // If the service is not a NotificationManager, the channel object is still returned but is
        // never registered.
        val service = context.getSystemService(Context.NOTIFICATION_SERVICE)
        (service as? NotificationManager)?.createNotificationChannel(channel)
        return channel
    }


    @RequiresApi(Build.VERSION_CODES.O)
    fun isChannelEnabled(context: Context, channelId: String, channelName: String): Boolean {
        var result = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val systemEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
            // Null or empty ids answer false without asking the system.
            if (TextUtils.isEmpty(channelId)) {
                result = false
            } else {
            val service = context.getSystemService(Context.NOTIFICATION_SERVICE)
            val notificationManager = (service as? NotificationManager)

            // A missing channel, or no manager at all, falls back to a newly built low-importance
            // channel. That channel only counts as blocked if notifications are off for the whole
            // app.
            val channel = notificationManager?.getNotificationChannel(channelId) ?: createChannel(
                context,
                channelId,
                channelName
            )
            // Both app-level notifications and the channel must be enabled. For example, the app
            // is allowed but the user set the channel to none, which gives false.
            result = channel.importance != NotificationManager.IMPORTANCE_NONE && systemEnabled
            }
        } else {
            result = NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
        return result
    }
}
