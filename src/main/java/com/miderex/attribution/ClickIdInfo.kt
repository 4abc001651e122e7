package com.miderex.attribution

import com.google.gson.annotations.SerializedName

/** The click-id postback's answer (ClickIdService.fetchClickId); an empty click id means none. */
class ClickIdInfo(
    @SerializedName("clickid") val clickId: String?
)
