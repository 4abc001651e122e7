/*
 * Runs a background polling loop that waits for a loaded scene ad while the VPN stays connected.
 * If the app is in the background, it shows one reward notification per loop. Once the app is in
 * the foreground and a suitable screen is showing, it sends an ordered broadcast and stops. The
 * running flag keeps getReward from starting a second loop while one is active.
 */
package app.location

import android.content.Intent
import app.ads.AdsRepository
import app.home.MangoRepository
import com.google.android.gms.ads.AdActivity
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.ads.ui.HarbourInterstitialActivity
import com.miderex.mangovpn.ads.ui.NativeInterstitialActivity
import com.miderex.mangovpn.location.ui.activity.LocationActivity
import com.miderex.mangovpn.welcome.ui.activity.WelcomeActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import notifications.RewardNotifier
import kotlinx.coroutines.Dispatchers

class RewardedObserve private constructor() {
    /**
     * Set while a loop runs and reset to false on each path that leaves the loop, so a later
     * getReward call can start a new one.
     */
    var running = false
    fun getReward() {
        GlobalScope.launch(Dispatchers.IO) {
            if (running) return@launch
            running = true
            if (!MangoRepository.getInstance().isConnected) {
                running = false
                return@launch
            }
            // The first ad check comes 2500 ms after the connection check.
            delay(2500)
            // Limits the background notification to one per loop, even though the ad check repeats
            // every pass.
            var isRun = true
            while (true) {
                if (AdsRepository.getInstance().hasLoadedSceneAd()) {
                    // Example: the ad loads while the app is in the background, so the
                    // notification is shown and isRun is cleared. When the app returns to the
                    // foreground, a later pass takes the branch below instead.
                    if (!AppApplication.isInForeground() && isRun) {
                        //  加载完成通知
                        RewardNotifier.showRewardedNotification(AppApplication.getAppContext()!!)
                        isRun = false
                    } else if (AppApplication.isInForeground()) {
                        if (!MangoRepository.getInstance().isConnected) {
                            running = false
                            return@launch
                        }
                        // The broadcast is sent only when no VPN start is pending and the current
                        // activity is neither a listed one nor a class whose name contains the
                        // bytedance SDK package. Otherwise this pass waits 2500 ms here plus 2500
                        // ms at the end, 5000 ms in all.
                        if (!AppApplication.isVpnPendingStart &&
                            AppApplication.getCurrentActivityName() != LocationActivity::class.java.name &&
                            AppApplication.getCurrentActivityName() != WelcomeActivity::class.java.name &&
                            AppApplication.getCurrentActivityName() != AdActivity::class.java.name &&
                            AppApplication.getCurrentActivityName() != HarbourInterstitialActivity::class.java.name &&
                            AppApplication.getCurrentActivityName() != NativeInterstitialActivity::class.java.name
                            && !AppApplication.getCurrentActivityName().toString()
                                .contains("com.bytedance.sdk")
                        ) {
                           // The permission argument is null; after sending, the flag is cleared
                           // and the loop ends.
                           AppApplication.getAppContext()?.sendOrderedBroadcast(
                                Intent("android.harbour.ADLOADED_CHANGE"),
                                null
                            )
                            running = false
                            break
                        } else {
                            delay(2500)
                        }
                    }
                }
                // Running is set again on each pass, and the loop ends as soon as the connection
                // drops, even if no ad has loaded.
                running = true
                if (!MangoRepository.getInstance().isConnected) {
                    running = false
                    break
                }
                delay(2500)
            }
        }
    }

    companion object {
        val instance by lazy { RewardedObserve() }
    }
}
