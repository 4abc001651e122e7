/*
 * Shows the settings screen: after setting the layout, it makes the navigation icon finish the
 * activity and places the fragment from SettingsFragment.create() into fl_content, tagged with the
 * fragment's simpleName.
 */
package com.miderex.mangovpn.slider.ui.activity

import android.os.Bundle
import app.base.BaseFragment
import app.rating.SettingsFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity

class SettingsActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        transparentStatusBar(true)

        setContentView(R.layout.activity_settings)


        // Must follow setContentView, because iv_nav looks the view up each time it is read.
        iv_nav.drawable?.isAutoMirrored = true
        iv_nav.setOnClickListener {
            finish()
        }

        val fragment: BaseFragment = SettingsFragment.create()

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_content, fragment, fragment.simpleName)
            .commit()
    }
}

private val android.app.Activity.iv_nav: android.widget.ImageView get() = findViewById(R.id.iv_nav)
