package com.miderex.mangovpn.welcome.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelLazy
import app.welcome.StartUpFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity
import com.miderex.mangovpn.home.ui.activity.HomeActivity
import com.miderex.mangovpn.welcome.WelcomeViewModel

/**
 * The launcher: plays the start-up animation (StartUpFragment, which may show the app-start
 * interstitial) and then opens the home screen and leaves the back stack.
 */
class WelcomeActivity : BaseActivity(), StartUpFragment.NavigationCallback {

    private val viewModel: WelcomeViewModel by ViewModelLazy(WelcomeViewModel::class, ViewModelStoreProvider(this), { viewModelFactory })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(false)
        setContentView(R.layout.activity_welcome)
        // On recreation the fragment manager already holds the start-up fragment; only its
        // listener (cleared with its view) is set again.
        val fragment = supportFragmentManager.findFragmentByTag(TAG_STARTUP) as? StartUpFragment
            ?: StartUpFragment().also {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fl_content, it, TAG_STARTUP)
                    .commit()
            }
        fragment.setListener(this)
        viewModel.preLoadApps()
    }

    override fun onAnimationComplete() {
        // Once state is saved a new activity can't be started safely; onResume retries.
        if (afterSavedInstanceState) {
            pendingHome = true
            return
        }
        openHome()
    }

    override fun onResume() {
        super.onResume()
        if (pendingHome) {
            pendingHome = false
            openHome()
        }
    }

    private var pendingHome = false

    private fun openHome() {
        if (isFinishing) return
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    companion object {
        private const val TAG_STARTUP = "StartUpFragment"
    }
}
