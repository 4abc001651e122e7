/*
 * Gson model of a feedback file upload reply that maps code and msg; isSuccessful is true only
 * when code is 200.
 */
package com.miderex.mangovpn.slider.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FeedbackFileResponse(
    @SerializedName("code")
    var errno: Int,
    @SerializedName("msg")
    var message: String? = null
) {
    val isSuccessful: Boolean
        get() = errno == 200
}
