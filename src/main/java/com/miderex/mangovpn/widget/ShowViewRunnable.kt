/*
 * Runnable that makes the given image view visible when run.
 */
package com.miderex.mangovpn.widget

import android.view.View
import android.widget.ImageView

class ShowViewRunnable(private val view: ImageView) : Runnable {
    override fun run() {
        view.visibility = View.VISIBLE
    }
}
