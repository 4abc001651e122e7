/*
 * Gson model holding normal, premium and VIP server lists; each list is null when its key is
 * absent from the JSON.
 */
package com.miderex.sdk.exposed.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ServersList(
  @SerializedName("s")
  var normalServers: List<Server>?,

  @SerializedName("p")
  var premiumServers: List<Server>?,

  @SerializedName("v")
  var vipServers: List<Server>?
)
