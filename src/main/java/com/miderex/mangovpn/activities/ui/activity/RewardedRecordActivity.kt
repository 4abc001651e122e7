/*
 * Hosts the rewarded records screen. It has its own layout with a back arrow that finishes the
 * activity, and RewardedRecordFragment placed into fl_content.
 */
package com.miderex.mangovpn.activities.ui.activity

import android.os.Bundle
import android.widget.ImageView
import androidx.activity.viewModels
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity
import app.ui.fragment.RewardedRecordFragment
import app.rewarded.RewardedViewModel

class RewardedRecordActivity : BaseActivity() {

    /**
     * Built lazily from viewModelFactory on first access and scoped to this activity, so the same
     * instance outlives configuration changes.
     */
    private val viewModel: RewardedViewModel by viewModels { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        transparentStatusBar(true)
        setContentView(R.layout.activity_rewarded_records)

        val iv = findViewById<ImageView>(R.id.iv_nav)
        // Mirrors the arrow in right-to-left locales when a drawable is set.
        iv.drawable?.isAutoMirrored = true
        iv.setOnClickListener {
            finish()
        }

        // replace leaves only this fragment in fl_content, tagged with simpleName2.
        RewardedRecordFragment.newInstance().apply {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_content, this, simpleName2)
                .commit()
        }
    }
}
