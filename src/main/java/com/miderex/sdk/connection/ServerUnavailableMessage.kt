/*
 * Lazily builds a Chinese server-unavailable debug line showing the first server's unavailable
 * flag, or null.
 */
package com.miderex.sdk.connection

import com.miderex.sdk.connection.model.CityWithOneServerVo

class ServerUnavailableMessage(
    private val vo: CityWithOneServerVo,
) : Function0<String> {
    override fun invoke(): String = "服务器不可以用 unavailable=${vo.serversList?.firstOrNull()?.unavailable}"
}
