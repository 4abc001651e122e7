/*
 * Posts the new-invitee and rewarded notifications and reads them back from Robolectric's
 * NotificationManager shadow, keyed by the activity each tap intent opens. The invitee notice must
 * open ShareActivity, and the rewarded one must open HomeActivity with rewardedReady set. Every
 * PendingIntent must be immutable.
 */
package notifications

import android.app.NotificationManager
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.mangovpn.slider.ui.activity.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RewardNotifierTest {
    @Test
    fun newInviteesOpenTheShareScreenAndAReadyAdOpensHome() {
        val app = RuntimeEnvironment.getApplication()
        RewardNotifier.showNewInviteeNotification(app, 2)
        RewardNotifier.showRewardedNotification(app)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Keys by class name, so two notifications that open the same screen would merge into one
        // key and fail the set check below.
        val opens = shown.map { shadowOf(it.contentIntent) }.associateBy { it.savedIntent.component!!.className }
        assertEquals(setOf(ShareActivity::class.java.name, HomeActivity::class.java.name), opens.keys)
        assertTrue(opens.values.all { it.isImmutable })
        assertTrue(opens[HomeActivity::class.java.name]!!.savedIntent.getBooleanExtra("rewardedReady", false))
    }
}
