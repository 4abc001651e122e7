/*
 * Shows the language screen: it sets the layout, lets the navigation icon finish the activity and
 * places the fragment from LanguageFragment.factory into fl_content.
 */
package com.miderex.mangovpn.slider.ui.activity

import android.os.Bundle
import androidx.activity.viewModels
import app.base.BaseFragment
import app.rating.LanguageFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity
import com.miderex.mangovpn.home.HomeViewModel

class LanguageActivity : BaseActivity() {
    /**
     * Public, unlike the view models of the other activities here, and created lazily through
     * viewModelFactory on first access, scoped to this activity so it survives configuration
     * changes.
     */
    val viewModel: HomeViewModel by viewModels { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        transparentStatusBar(true)

        setContentView(R.layout.activity_language)

        iv_nav.drawable?.isAutoMirrored = true
        iv_nav.setOnClickListener {
            finish()
        }

        val fragment: BaseFragment = LanguageFragment.factory.create()

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_content, fragment, fragment.simpleName)
            .commit()

    }
}

private val android.app.Activity.iv_nav: android.widget.ImageView get() = findViewById(R.id.iv_nav)
