/*
 * FrameLayout that gets its top inset from its parent when the parent is a TopInsetProvider. It
 * re-requests window insets after every measure pass, and those insets reach
 * FrameLayoutInsetListener, which returns them unchanged.
 */
package com.miderex.mangovpn.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import app.ui.TopInsetProvider

class OkFrameLayout : FrameLayout, TopInsetProvider {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        ViewCompat.setOnApplyWindowInsetsListener(this, FrameLayoutInsetListener)
    }

    override fun getInsetTop(): Int {
        // A view with no parent, or a parent that is not a provider, gets 0; otherwise the query
        // climbs the chain of providers.
        val p = getParent() ?: return 0
        return if (p is TopInsetProvider) p.getInsetTop() else 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        ViewCompat.requestApplyInsets(this)
    }
}
