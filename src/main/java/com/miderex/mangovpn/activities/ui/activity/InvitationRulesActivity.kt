/*
 * Shows the invitation rules screen. It uses the shared base layout, a back arrow that closes the
 * activity, a title, and InvitationRulesFragment placed in the content container.
 */
package com.miderex.mangovpn.activities.ui.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity
import app.ui.fragment.InvitationRulesFragment

class InvitationRulesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        transparentStatusBar(true)
        setContentView(R.layout.activity_base)

        val iv = findViewById<ImageView>(R.id.iv_nav)
        // Auto-mirroring flips the arrow in right-to-left locales. The ?. operator skips this when
        // the view has no drawable.
        iv.drawable?.isAutoMirrored = true
        iv.setOnClickListener {
            finish()
        }

        val tv = findViewById<TextView>(R.id.tv_title)
        tv.setText(R.string.invitation_activity_rules_title)

        // This runs on every onCreate, including after recreation. replace swaps out any fragment
        // already in fl_content.
        InvitationRulesFragment.newInstance().apply {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_content, this, simpleName2)
                .commit()
        }
    }
}
