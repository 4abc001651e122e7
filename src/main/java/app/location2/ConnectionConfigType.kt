package app.location2

import com.miderex.sdk.connection.ConnectionConfig

/**
 * Type token so ConnectionConfig keeps its generic type for com.google.gson.reflect.TypeToken.
 */
class ConnectionConfigType : com.google.gson.reflect.TypeToken<ConnectionConfig>()
