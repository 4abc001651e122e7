/*
 * RelativeLayout type with a rating-click listener setter, whose body stores nothing, and an empty
 * listener interface.
 */
package com.miderex.mangovpn.widget

import android.content.Context
import android.widget.RelativeLayout

class RatingAnimationView protected constructor() : RelativeLayout(null as Context?) {
    fun setOnRatingClickListener(listener: OnRatingClickListener) {
    }

    interface OnRatingClickListener {
    }
}
