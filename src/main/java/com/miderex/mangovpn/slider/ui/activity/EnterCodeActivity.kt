/*
 * Opens a screen that shows a single EnterCodeFragment in fl_content with a fade transition, using
 * the activity_share layout, and it sets no navigation handlers of its own.
 */
package com.miderex.mangovpn.slider.ui.activity

import android.os.Bundle
import androidx.activity.viewModels
import app.promo.EnterCodeViewModel
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity
import com.miderex.mangovpn.slider.ui.fragment.EnterCodeFragment

class EnterCodeActivity : BaseActivity() {
    private val viewModel: EnterCodeViewModel by viewModels { viewModelFactory }

    private val fragments: ArrayList<EnterCodeFragment> = arrayListOf(EnterCodeFragment())


    /**
     * Runs on every onCreate, including after recreation, so replace swaps any restored fragment
     * in fl_content for this instance.
     */
    private fun showFragment() {
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.fl_content, fragments[0], fragments[0].simpleName)
            .commit()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        transparentStatusBar(false)

        setContentView(R.layout.activity_share)

        showFragment()
    }
}
