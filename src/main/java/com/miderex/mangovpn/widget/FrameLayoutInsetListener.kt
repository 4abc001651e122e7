/*
 * Window-insets listener that neither consumes nor alters anything, returning the incoming insets
 * object unchanged.
 */
package com.miderex.mangovpn.widget

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

object FrameLayoutInsetListener : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat = insets
}
