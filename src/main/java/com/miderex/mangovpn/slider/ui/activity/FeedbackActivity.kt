/*
 * Hosts the feedback form: onCreate sets the layout, wires the navigation icon to finish and the
 * faq view to open FAQActivity, then shows the FeedbackFragment. The fragments list keeps the
 * instance that onActivityResult forwards request code 200 to, so showFeedbackFragment first
 * reuses a fragment the manager restored, which keeps forwarded results on the attached instance.
 */
package com.miderex.mangovpn.slider.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import app.promo.FeedbackViewModel
import app.rating.FeedbackFragment
import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BasePermissionsActivity

class FeedbackActivity : BasePermissionsActivity() {
    private val viewModel: FeedbackViewModel by viewModels { viewModelFactory }

    private val fragments: ArrayList<FeedbackFragment> = arrayListOf(FeedbackFragment())


    private fun showFeedbackFragment() {
        // Reuse only happens when a fragment was committed under the exact tag FeedbackFragment,
        // so the simpleName used in replace must match it.
        val existing = supportFragmentManager.findFragmentByTag("FeedbackFragment")
        if (existing is FeedbackFragment)
            fragments[0] = existing
        else
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.fl_content, fragments[0], fragments[0].simpleName)
                .commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for request code 200 belong to the feedback fragment
        if (requestCode == 200) {
            fragments[0].onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        transparentStatusBar(true)

        setContentView(R.layout.activity_feedback)

        iv_nav.drawable?.isAutoMirrored = true
        iv_nav.setOnClickListener {
            finish()
        }

        faq.setOnClickListener {
            // With these flags, an FAQActivity already in the task is brought forward and the
            // activities above it are closed, instead of a new copy being stacked.
            startActivity(Intent(this, FAQActivity::class.java).also { it.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP })
        }

        showFeedbackFragment()
    }

}

private val android.app.Activity.iv_nav: android.widget.ImageView get() = findViewById(R.id.iv_nav)
private val android.app.Activity.faq: android.view.View get() = findViewById(R.id.faq)
