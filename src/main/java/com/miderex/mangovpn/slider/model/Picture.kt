/*
 * Pairs an optional Uri with an optional name, and @Keep stops shrinking from removing it.
 */
package com.miderex.mangovpn.slider.model

import android.net.Uri
import androidx.annotation.Keep

@Keep
data class Picture(
    var data: Uri? = null,
    var name: String? = null
)
