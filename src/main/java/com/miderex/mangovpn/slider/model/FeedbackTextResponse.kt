/*
 * Gson model of a feedback text submission reply with code, msg and taskid; isSuccessful is true
 * only when code equals 200.
 */
package com.miderex.mangovpn.slider.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FeedbackTextResponse(
    @SerializedName("code")
    var errno: Int,
    @SerializedName("msg")
    var message: String? = null,
    @SerializedName("taskid")
    var taskId: String? = null
) {
    val isSuccessful: Boolean
        get() = errno == 200
}
