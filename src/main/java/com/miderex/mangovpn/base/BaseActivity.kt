/*
 * Shared base for the app's activities: it builds the view-model factory, wraps the context
 * through the SDK holder, runs one-time startup work in the first activity created, and shows
 * interstitial ads when the user leaves a screen or returns to the app while connected. A receiver
 * for the ad-loaded broadcast is registered in onCreate and unregistered in onDestroy, with the
 * welcome and location screens excluded in both places. onResume and onPause feed a one-slot
 * channel that the foreground coroutine waits on, so the loading overlay and the comeback ad
 * appear only after a resume. afterSavedInstanceState is set in onSaveInstanceState and cleared in
 * onResume, and it keeps the comeback ad from being shown while state is saved.
 */
package com.miderex.mangovpn.base

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import app.ads.Ad
import app.ads.AdsRepository
import app.data.AppViewModelFactory
import app.data.Injection
import app.data.MemoryDataProvider
import app.home.AppsRepository
import app.home.MangoRepository
import app.home.UpgradeRepository
import app.home2.LoadingFragment3
import app.home2.LoadingFragment5
import app.net.NetworkRepository
import app.promo.ShareRepository
import app.sdk.SdkHolder
import app.servers.ui.ServerDialog
import app.servers.ui.UnlockServerDialog
import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.ads.ui.HarbourInterstitialActivity
import com.miderex.mangovpn.ads.ui.NativeInterstitialActivity
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.mangovpn.location.ui.activity.LocationActivity
import com.miderex.mangovpn.slider.ui.activity.FeedbackActivity
import com.miderex.mangovpn.welcome.ui.activity.WelcomeActivity
import com.miderex.mangovpn.widget.DrawerLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    var showRewarded = false

    lateinit var viewModelFactory: AppViewModelFactory
    var TAG = javaClass.simpleName

    var afterSavedInstanceState = false

    private var adRequest: Ad? = null
    /**
     * Ignores a second ad-on-click request while one is being started; it is released as soon as
     * the show call returns, not when the ad is dismissed.
     */
    private val clickLock = AtomicBoolean(false)

    // Receives a value every time the activity is resumed
    private var onResumeChannel = Channel<Boolean>(1)
    /**
     * Created only in onCreate for screens other than welcome and location; onDestroy checks the
     * same two exclusions before it unregisters it.
     */
    private lateinit var adLoadedBroadcastReceiver: AdLoadedBroadcastReceiver

    /**
     * Requests the default interstitial with placement 17 and finishes at once without waiting for
     * the ad; the listener only drops the adRequest reference on dismiss.
     */
    private fun showInterstitialAdAndFinishActivity() {
        if (!clickLock.compareAndSet(false, true)) return

        adRequest = AdsRepository.getInstance().showInterstitialWithDefaultsDefault(
            object :
                Ad.AdListenerAdapter() {
                override fun onDismiss() {
                    super.onDismiss()
                    adRequest?.removeListener(this)
                    adRequest = null
                }
            }, 17
        )
        finish()

        clickLock.set(false)
    }

    /**
     * dark must not be null because it is force-unwrapped; true adds dark status-bar icons on API
     * 23+. hide=true calls requestWindowFeature, which Android only accepts before setContentView.
     */
    fun transparentStatusBar(dark: Boolean?, hide: Boolean? = false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        // This assignment replaces any earlier system UI flags, so the light-status-bar bit has to
        // be OR-ed in after it.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        if (hide == true) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        if (dark!! && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Acts only in the foreground activity whose name matches the current one. The home screen
     * runs its rewarded flow; other screens refresh an open unlock dialog or open the server
     * dialog. The broadcast is aborted on the home path and at the end, but not on the two early
     * returns, so other receivers still get it there.
     */
    inner class AdLoadedBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AppApplication.isInForeground()) {
                if (AppApplication.getCurrentActivityName() != this@BaseActivity.javaClass.name) {
                    return
                }
                // TAG holds the simple class name unless a subclass reassigns it.
                if (TAG == HomeActivity::class.java.simpleName) {
                    (this@BaseActivity as? HomeActivity)?.showHomeRewarded()
                    abortBroadcast()
                    return
                } else {
                    // true means an unlock dialog is showing and took the event, so no server
                    // dialog is opened.
                    var updated = false;
                    UnlockServerDialog.getInstance()?.let {
                        updated = it.updateTurnOnText()
                    }

                    if (updated) {
                        return
                    }

                    // One-slot channel that the server dialog uses to send its single result to
                    // the coroutine below.
                    val channel = Channel<Boolean>(1)
                    ServerDialog.create(channel)
                        .show(supportFragmentManager, ServerDialog.getTag())

                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        // The dialog reports whether the rewarded ad was shown
                        if (channel.receive()) {
                            // After a 200 ms wait, FLAG_ACTIVITY_CLEAR_TOP brings an existing
                            // HomeActivity to the front and removes the activities above it.
                            delay(200)
                            startActivity(
                                Intent(
                                    this@BaseActivity,
                                    HomeActivity::class.java
                                ).apply {
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    putExtra("rewardedShown", true)
                                })
                        }

                        // Runs for both results, so the next broadcast starts with no stored
                        // dialog or channel.
                        ServerDialog.getInstance()?.setResultChannel(null)
                        ServerDialog.setInstance(null)
                    }
                }
            }
            abortBroadcast()
        }
    }

    /**
     * Ignores the passed override and applies the base context's current configuration instead.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        super.applyOverrideConfiguration(baseContext.resources.configuration);
    }

    override fun attachBaseContext(newBase: Context){
        super.attachBaseContext(SdkHolder.getInstance(newBase).attachBaseContext(newBase))
    }

    /**
     * When disconnected it only finishes; when connected it shows an interstitial and finishes.
     */
    fun clickBackHome() {
        if (!MangoRepository.getInstance().isConnected) {
            finish()
        } else {
            showInterstitialAdAndFinishActivity()
        }
    }

    /**
     * Same as clickBackHome, but the disconnected case uses the default back handling.
     */
    fun onBackKey() {
        if (!MangoRepository.getInstance().isConnected) {
            super.onBackPressed()
        } else {
            showInterstitialAdAndFinishActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application
        viewModelFactory = Injection.getAppContainer(application)

        SdkHolder.getInstance(this).attachBaseContext(this)

        // Only the first activity to win this compareAndSet runs the startup block.
        if (AppApplication.startupDone.compareAndSet(false, true)) {
            if (javaClass.simpleName != WelcomeActivity::class.java.simpleName) {
                // The welcome screen gets no overlay; every other first screen also marks
                // sessionActive, so the foreground check below does not count this launch as a new
                // session.
                LoadingFragment5.newInstance(3800)
                    .show(supportFragmentManager, "LoadingFragment3")

                AppApplication.sessionActive.compareAndSet(false, true)
            }

            // Queued on the shared handler instead of being run inline in onCreate.
            MemoryDataProvider.getHandler().post {
                AdsRepository.getInstance().emptyHook()
                UpgradeRepository.getInstance().preload()
                AppsRepository.getInstance().onCleared()
                NetworkRepository.init()
                ShareRepository.getInstance().preload()
            }
        }

        // The welcome screen stops here and gets no receiver and no foreground observer.
        if (javaClass.simpleName == WelcomeActivity::class.java.simpleName) {
            return
        }

        if (javaClass.simpleName != LocationActivity::class.java.simpleName) {
            val intentFilter = IntentFilter()
            intentFilter.addAction("android.harbour.ADLOADED_CHANGE")
            adLoadedBroadcastReceiver = AdLoadedBroadcastReceiver()
            registerReceiver(adLoadedBroadcastReceiver, intentFilter)
        }

        AppApplication.foregroundState.observe(this) { isInForeground ->
            if (!isInForeground) {
                return@observe
            }

            val connected = MangoRepository.getInstance().isConnected
            // Both this flag and consumeJustLaunched are used up before the if below, even when
            // another check then fails and no ad follows.
            val sessionStarted = AppApplication.sessionActive.compareAndSet(false, true)
            val justLaunched = AppApplication.consumeJustLaunched()
            val canShowAds = AdsRepository.getInstance().canShowAds()
            val exempt = javaClass == HarbourInterstitialActivity::class.java ||
                    javaClass == NativeInterstitialActivity::class.java ||
                    javaClass == FeedbackActivity::class.java

            if (justLaunched && connected && canShowAds && !exempt && sessionStarted) {
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    // Per-instance guard against overlapping comeback runs; it is set back to true
                    // only on dismiss or in the no-ad branch.
                    if (!canShowBackHomeInterstitial.compareAndSet(true, false)) {
                        return@launch
                    }

                    // Stays true until the ad is dismissed or skipped.
                    AppApplication.setVpnPendingStart(true)
                    // Drop any stale value and wait for the next resume
                    onResumeChannel.poll()
                    // Suspends until onResume offers a value.
                    val onResumeBefore = onResumeChannel.receive()

                    if (!afterSavedInstanceState || onResumeBefore) {
                        LoadingFragment3.newInstance(1500)
                            .show(supportFragmentManager, "LoadingFragment3")
                    }

                    // The overlay lasts 1500 ms and the ad is requested 50 ms before that, at 1450
                    // ms.
                    delay(1500L - 50)

                    // Checked again after the delay, since state may have been saved in the
                    // meantime; the ad is then skipped.
                    if (!afterSavedInstanceState && AdsRepository.hasInstance()) {
                        var adAdd: Ad? = null
                        adAdd = AdsRepository.getInstance()
                            .showComingBackInterstitialAd(5, object : Ad.AdListenerAdapter() {
                                override fun onDismiss() {
                                    super.onDismiss()
                                    adAdd?.removeListener(this)
                                    adAdd = null

                                    canShowBackHomeInterstitial.set(true)
                                    AppApplication.setVpnPendingStart(false)
                                }
                            }, this@BaseActivity)
                    } else {
                        // Without this release the guard would stay false and this activity would
                        // show no later comeback ad.
                        canShowBackHomeInterstitial.set(true)
                        AppApplication.setVpnPendingStart(false)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (javaClass.simpleName != WelcomeActivity::class.java.simpleName &&
            javaClass.simpleName != LocationActivity::class.java.simpleName
        ) {
            unregisterReceiver(adLoadedBroadcastReceiver)
        }
    }

    /**
     * Does nothing when disconnected, so the drawer is not closed here in that case; when
     * connected, the drawer closes once the ad is dismissed.
     */
    fun showBackToMenuAd(menuView: DrawerLayout) {
        if (!MangoRepository.getInstance().isConnected) {
            return
        }
        if (!clickLock.compareAndSet(false, true)) return
        adRequest =
            AdsRepository.getInstance().showInterstitialWithDefaultsDefault(object :
                Ad.AdListenerAdapter() {
                override fun onDismiss() {
                    super.onDismiss()
                    adRequest?.removeListener(this)
                    adRequest = null
                    menuView.close()
                }
            }, 17)

        clickLock.set(false)
    }

    override fun onPause() {
        super.onPause()
        // Clears a pending resume value, so a waiting coroutine wakes only on the next resume.
        onResumeChannel.poll()
    }

    override fun onResume() {
        super.onResume()
        afterSavedInstanceState = false
        // offer fails quietly when the single slot is full; runCatching absorbs an exception from
        // a closed channel.
        runCatching { onResumeChannel.offer(true) }
    }

    private var canShowBackHomeInterstitial = AtomicBoolean(true)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        afterSavedInstanceState = true
    }

    companion object {
        private var source: String? = null
        var wiredOppoLaunch = false
    }
}
