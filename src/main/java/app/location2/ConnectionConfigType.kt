package app.location2

import com.miderex.sdk.connection.ConnectionConfig

/**
 * Type token so ConnectionConfig keeps its generic type for y8.a_2.
 */
class ConnectionConfigType : com.google.gson.reflect.TypeToken<ConnectionConfig>()
