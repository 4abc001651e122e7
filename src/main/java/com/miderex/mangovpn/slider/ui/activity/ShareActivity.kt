/*
 * Shows the share screen by setting the activity_share layout and fading a single ShareFragment
 * into fl_content, and it wires no navigation icon of its own.
 */
package com.miderex.mangovpn.slider.ui.activity

import android.os.Bundle
import androidx.activity.viewModels
import app.promo.AppShareViewModel
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity
import com.miderex.mangovpn.slider.ui.fragment.ShareFragment

class ShareActivity : BaseActivity() {
    private val viewModel: AppShareViewModel by viewModels { viewModelFactory }

    /**
     * Created with the activity, so each new activity instance, including one recreated after a
     * configuration change, replaces fl_content with a fresh ShareFragment.
     */
    private val fragments: ArrayList<ShareFragment> = arrayListOf(ShareFragment())


    private fun showShareFragment() {
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.fl_content, fragments[0], fragments[0].simpleName)
            .commit()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        transparentStatusBar(true)

        setContentView(R.layout.activity_share)

        showShareFragment()
    }
}
