package app.location2

import com.miderex.sdk.connection.model.AllServers2

/**
 * Subclass of y8.a_2 over AllServers2; declares no members of its own.
 */
internal class AllServers2TypeToken : com.google.gson.reflect.TypeToken<AllServers2>()
