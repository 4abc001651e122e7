/*
 * Wraps a single View reference in a read-only property.
 */
package com.miderex.mangovpn.widget

import android.view.View

class RecyclerHolder(val view: View)
