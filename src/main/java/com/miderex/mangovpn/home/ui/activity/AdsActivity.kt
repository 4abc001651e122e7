/*
 * Shows the start-up fragment as a splash screen. One second later it shows the coming-back ad,
 * unless afterSavedInstanceState is set, and then closes itself.
 */
package com.miderex.mangovpn.home.ui.activity

import app.ads.AdsRepository
import android.os.Bundle
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.welcome.StartUpFragment

class AdsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(false)
        setContentView(R.layout.activity_welcome)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_content, StartUpFragment(), "StartUpFragment")
            .commit()
        // GlobalScope is not tied to this activity, so the delayed ad and finish still run if the
        // activity is destroyed first.
        GlobalScope.launch {
            delay(1_000)
            if (!afterSavedInstanceState) {
                AdsRepository.getInstance().showComingBackDefault()
            }
            finish()
        }
    }
}
