/*
 * Suspends while ConnectionUtil.preTestingServers runs for the given connection config, returning
 * nothing.
 */
package com.miderex.sdk.exposed

import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.connection.ConnectionUtil

internal suspend inline fun preTestServers(
    config: ConnectionConfig,
) {
    ConnectionUtil.preTestingServers(config)
}
