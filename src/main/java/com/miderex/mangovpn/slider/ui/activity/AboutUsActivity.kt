/*
 * Shows an about screen: after setting the layout, it places the fragment from
 * AboutUsFragment.factory into fl_content and makes the navigation icon close the activity.
 */
package com.miderex.mangovpn.slider.ui.activity

import android.os.Bundle
import app.base.BaseFragment
import app.rating.AboutUsFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity

class AboutUsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        transparentStatusBar(true)

        setContentView(R.layout.activity_about_us)

        val fragment: BaseFragment = AboutUsFragment.factory.create()

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_content, fragment, fragment.simpleName)
            .commit()


        // Auto-mirroring flips the icon in right-to-left layouts, and the null-safe call skips
        // this when the view has no drawable.
        iv_nav.drawable?.isAutoMirrored = true
        iv_nav.setOnClickListener {
            finish()
        }

    }

}

private val android.app.Activity.iv_nav: android.widget.ImageView get() = findViewById(R.id.iv_nav)
