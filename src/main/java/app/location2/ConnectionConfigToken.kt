/*
 * Gson type token describing ConnectionConfig, for reading JSON into that type.
 */
package app.location2

import com.miderex.sdk.connection.ConnectionConfig

val connectionConfigToken = object : com.google.gson.reflect.TypeToken<ConnectionConfig>() {}
