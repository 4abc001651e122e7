/*
 * Adds an availability callback, whose network argument may be omitted, to the registration
 * contract of NetworkRegistrar.
 */
package app.net.callback

import android.net.Network
import app.network3.NetworkRegistrar

/**
 * A registrable network callback that is told when a network becomes available.
 */
interface NetworkCallbacks : NetworkRegistrar {
    fun onAvailable(network: Network? = null)
}
