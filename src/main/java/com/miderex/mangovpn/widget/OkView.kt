/*
 * View, built only from code, that takes its top inset from a TopInsetProvider parent, or 0
 * otherwise, and re-requests insets after each measure.
 */
package com.miderex.mangovpn.widget

import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import app.ui.TopInsetProvider

class OkView(context: Context) : View(context), TopInsetProvider {

    override fun getInsetTop(): Int {
        val p = parent ?: return 0
        return if (p is TopInsetProvider) p.getInsetTop() else 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        ViewCompat.requestApplyInsets(this)
    }
}
