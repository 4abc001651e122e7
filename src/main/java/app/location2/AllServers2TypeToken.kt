package app.location2

import com.miderex.sdk.connection.model.AllServers2

/**
 * Subclass of com.google.gson.reflect.TypeToken over AllServers2; declares no members of its own.
 */
internal class AllServers2TypeToken : com.google.gson.reflect.TypeToken<AllServers2>()
