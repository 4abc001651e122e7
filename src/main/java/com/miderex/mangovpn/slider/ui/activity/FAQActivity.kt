/*
 * Shows the FAQ screen: it sets the layout, wires the navigation icon to finish the activity, then
 * places the fragment from FAQFragment.create() into fl_content, tagged with its simpleName.
 */
package com.miderex.mangovpn.slider.ui.activity

import android.os.Bundle
import app.base.BaseFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity
import com.miderex.mangovpn.slider.ui.fragment.FAQFragment

class FAQActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        transparentStatusBar(true)

        setContentView(R.layout.activity_faq)

        iv_nav.drawable?.isAutoMirrored = true
        iv_nav.setOnClickListener {
            finish()
        }

        val fragment: BaseFragment = FAQFragment.create()

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_content, fragment, fragment.simpleName)
            .commit()
    }
}

/**
 * File-private lookup that calls findViewById on each access, so it only works after
 * setContentView.
 */
private val android.app.Activity.iv_nav: android.widget.ImageView get() = findViewById(R.id.iv_nav)
