/*
 * Returns the given servers object unchanged, from a private suspend function.
 */
package com.miderex.sdk.connection

import com.miderex.sdk.connection.model.AllServers2

private suspend fun allServersPassThrough(servers: AllServers2) = servers
