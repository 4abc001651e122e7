/*
 * Shows a guide screen that closes on the first touch-down, on back, on pause or on a
 * configuration change. Every exit goes through dismissGuide, which finishes the activity and
 * removes its task with no transition, then cancels any stored overlay job.
 */
package com.miderex.mangovpn.home.ui.activity

import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.free.vpn.mango.proxy.unblock.R
import kotlinx.coroutines.Job

class GuideActivity : AppCompatActivity(), View.OnTouchListener {

    /**
     * Cancelled and cleared on dismissal; this class never assigns it.
     */
    var overlay: Job? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        dismissGuide()
    }

    private fun dismissGuide() {
        finishAndRemoveTask()
        overridePendingTransition(0, 0)
        overlay?.cancel()
        overlay = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_guide)
        // setContentView puts the inflated layout as the first child of android.R.id.content, so
        // this walk reaches the guide's root view; if any step finds nothing, no touch listener is
        // set.
        window.decorView.let { decorView ->
            if (decorView is ViewGroup) {
                val content: View? = decorView.getChildAt(0)
                val view = content?.findViewById<ViewGroup>(android.R.id.content)
                val contentFrame = view?.getChildAt(0)
                contentFrame?.setOnTouchListener(this)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        dismissGuide()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        dismissGuide()
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            dismissGuide()
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }

}
