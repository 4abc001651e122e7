/*
 * Posts two custom-layout notifications: one announcing new invitees that opens the share screen,
 * and one announcing a ready reward that opens the home screen. Each call builds its channel on
 * Android O and later, then fills a RemoteViews layout and styles it through NotificationStyler.
 * It attaches an immutable PendingIntent, marks the notification auto-cancel, and posts it through
 * the application's shared notification manager. The invitee notification uses an id drawn once
 * when the object is first used. The reward notification uses a fixed id and also reports which of
 * its two texts it showed.
 */
package notifications

import analysis.Repository
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.mangovpn.slider.ui.activity.ShareActivity
import kotlin.random.Random

object RewardNotifier {
    init {
        // draws and discards one value before the invitee id is picked
        Random.nextInt(200)
    }

    /**
     * Evaluated once when the object is initialised, so it stays in 1400..1499 for the whole
     * process. Later invitee notifications therefore replace the earlier one instead of stacking.
     */
    private val newInviteeId = 1400 + Random.nextInt(100)

    /**
     * Returns the id so callers can use it as the value of an expression. If the shared manager is
     * null, nothing is registered.
     */
    private fun createChannel(channelId: String, channelName: String, importance: Int = NotificationManager.IMPORTANCE_LOW, lockScreenVisibility: Int = Notification.VISIBILITY_PRIVATE): String{
        val channel = NotificationChannel(channelId, channelName, importance)
        channel.lockscreenVisibility = lockScreenVisibility
        AppApplication.notificationManager?.createNotificationChannel(channel)
        return channelId
    }

    fun showNewInviteeNotification(context: Context, number: Int) {
        // Channels only exist from Android O. On older versions the same string is passed to the
        // builder, which ignores it there.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "sailing service new invitees"
            createChannel(channelId, "VPN new invitees")
        } else {
            "sailing service new invitees"
        }

        val notificationBuilder = NotificationCompat.Builder(context, channelId)

        val contentView = RemoteViews(context.packageName, R.layout.layout_notification_new_invitees)
        NotificationStyler.get(context).applyTitle(contentView, R.id.tv_notification_title).applyContent(contentView, R.id.tv_notification_content)

        // The count is phrased for the reader. For example, 1 gives "1 person", while 0 or 3 give
        // "0 people" or "3 people".
        contentView.setTextViewText(R.id.tv_notification_content, context.getString(R.string.rewarded_notification_new_invitees_content, "$number " + if (number == 1) "person" else "people"))

        val pendingIntent = Intent(AppApplication.application, ShareActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }.let {
            // A random request code keeps this PendingIntent from matching an earlier one that has
            // the same intent.
            PendingIntent.getActivity(AppApplication.application, Random.nextInt(), it, PendingIntent.FLAG_IMMUTABLE)
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_logo)?.setContentIntent(pendingIntent)?.setCustomContentView(contentView)

        val notification = notificationBuilder.build()
        // Assigning the flags replaces any flags that build() set, leaving only auto-cancel, so
        // tapping the notification dismisses it.
        notification?.flags = Notification.FLAG_AUTO_CANCEL
        AppApplication.notificationManager?.notify(newInviteeId, notification)
    }

    fun showRewardedNotification(context: Context) {
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "sailing service rewarded"
            // High importance and public lock-screen visibility, unlike the invitee channel's low,
            // private defaults.
            createChannel(channelId, "VPN rewarded", NotificationManager.IMPORTANCE_HIGH, Notification.VISIBILITY_PUBLIC)
        } else {
            "sailing service rewarded"
        }

        val notificationBuilder = NotificationCompat.Builder(context, channelId)

        val contentView = RemoteViews(context.packageName, R.layout.layout_notification_rewarded)
        NotificationStyler.get(context).applyTitle(contentView, R.id.tv_notification_title).applyContent(contentView, R.id.tv_notification_content)

        // Picks one of two texts at random. The index (1 or 2) travels with it so the home screen
        // and the log know which text was shown.
        val content = if ((1..2).random() == 1) R.string.rewarded_notification_content1 to 1 else R.string.rewarded_notification_content2 to 2
        contentView.setTextViewText(R.id.tv_notification_content, context.getString(content.first))

        val pendingIntent = Intent(AppApplication.application, HomeActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            // Tells HomeActivity that it was opened from this notification with a reward ready,
            // and which text the user saw.
            putExtra("rewardedReady", true)
            putExtra("notificationContent", content.second)
        }.let {
            PendingIntent.getActivity(AppApplication.application, Random.nextInt(), it, PendingIntent.FLAG_IMMUTABLE)
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_logo)?.setContentIntent(pendingIntent)?.setCustomContentView(contentView)

        val notification = notificationBuilder.build()
        notification?.flags = Notification.FLAG_AUTO_CANCEL
        // The fixed id means each new reward notification replaces the previous one.
        AppApplication.notificationManager?.notify(10086, notification)

        // Logs the same variant index that was placed in the intent.
        Repository.instance.logDevice(content.second)
    }
}
