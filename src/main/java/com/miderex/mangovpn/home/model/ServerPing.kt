/*
 * Pairs a ping value with its server, which may be null.
 */
package com.miderex.mangovpn.home.model

import androidx.annotation.Keep

import com.miderex.sdk.exposed.model.Server

@Keep
data class ServerPing(
    var ping: Int,
    var server: Server?
)
