/*
 * Supplies a fixed Chinese label for automatically selecting a United States server.
 */
package com.miderex.sdk.connection

object AutoSelectUsServerName : Function0<String> {
    override fun invoke(): String = "自动选择美国服务器"
}
