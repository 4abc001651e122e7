/*
 * Declares an empty RelativeLayout subclass built with a null context.
 */
package com.miderex.mangovpn.widget

import android.widget.RelativeLayout

class LoadingAnimationView protected constructor(
) : RelativeLayout(null)
