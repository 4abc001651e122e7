package app.network3

import android.content.Context

/**
 * Common entry point so either callback can be registered through the same call.
 */
interface NetworkRegistrar {
    fun register(context: Context)

    // The name the SDK's NetworkRepository calls.
    fun start(context: Context) = register(context)
}
