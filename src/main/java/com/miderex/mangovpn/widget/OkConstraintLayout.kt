/*
 * A ConstraintLayout that skips its own window-inset handling and takes its top inset from its
 * parent. The constructor installs a listener that returns the insets untouched. Each measure pass
 * then asks for insets again. getInsetTop reads the value from a TopInsetProvider parent, or
 * returns 0.
 */
package com.miderex.mangovpn.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import app.ui.TopInsetProvider

class OkConstraintLayout : ConstraintLayout, TopInsetProvider {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // A listener set through ViewCompat takes the place of the view's own onApplyWindowInsets,
        // so this layout applies no inset padding itself and passes the insets on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(this, NoOpInsetsListener.instance)
    }

    override fun getInsetTop(): Int
        {
            // Chains to the parent's value when the parent provides one. Any other parent gives 0.
            return if (parent is TopInsetProvider) {
                (parent as TopInsetProvider).insetTop
            } else {
                0
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Asks the framework to deliver window insets again after each measure pass.
        ViewCompat.requestApplyInsets(this)
    }

    internal class NoOpInsetsListener : androidx.core.view.OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(
            v: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            return insets
        }

        companion object {
            /**
             * The listener keeps no state, so every OkConstraintLayout can share this one
             * instance.
             */
            internal val instance: NoOpInsetsListener = NoOpInsetsListener()
        }
    }
}
