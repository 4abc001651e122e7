/*
 * Reads the config through AppContext, so it throws in the same way before that is set.
 */
package device

import com.miderex.network.OkNetworkConfig

/** Read access to the network config that NetworkManager.init stored. */
object DataStore {
    val config: OkNetworkConfig get() = AppContext.config
}
