/*
 * Frames its children and defers its top inset to the parent. After every layout it checks that
 * toolbarId and collapsedContentId are set, and looks up both views. After every measure it asks
 * for window insets again, so a change in size is followed by a new inset pass.
 */
package com.miderex.mangovpn.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat

import app.ui.TopInsetProvider

class OkCollapsedToolbarLayout : FrameLayout, TopInsetProvider {
    protected constructor() : super(null)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The checks run after super.onLayout on each pass. An id equal to -1 throws during layout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        checkToolbar()
        checkCollapsedContent()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Asks the framework to deliver window insets again after each measure pass.
        ViewCompat.requestApplyInsets(this)
    }

    private fun checkToolbar() {
        if (toolbarId == -1) {
            throw IllegalStateException("OkCollapsedToolbarLayout must contains a toolbar layout")
        } else {
            findViewById<Toolbar>(toolbarId)
        }
    }

    private fun checkCollapsedContent() {
        if (collapsedContentId == -1) {
            throw IllegalStateException("OkCollapsedToolbarLayout must contains a collapsedContent layout")
        } else {
            findViewById<View>(collapsedContentId)
        }
    }

    /**
     * Reads the inset from the parent when the parent is also a TopInsetProvider, which can chain
     * up several layouts. Otherwise it is 0.
     */
    override fun getInsetTop(): Int
        {
            return if (parent is TopInsetProvider) {
                (parent as TopInsetProvider).insetTop
            } else {
                0
            }
        }

    /**
     * The default of 0 is not -1, so the checks pass until the id is set to -1.
     */
    var toolbarId: Int = 0

    var collapsedContentId: Int = 0
}
