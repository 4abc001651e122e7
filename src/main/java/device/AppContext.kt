/*
 * Holds the network module's context and config in one process-wide object. Both are lateinit, so
 * reading either before it is set throws UninitializedPropertyAccessException.
 */
package device

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import com.miderex.network.OkNetworkConfig

/** The network module's context and config, set once by NetworkManager.init. */
@SuppressLint("StaticFieldLeak")
object AppContext {
    @JvmField val instance: AppContext = this

    lateinit var context: Context
    lateinit var config: OkNetworkConfig

    fun context(): Context = context
    fun config(): OkNetworkConfig = config
    fun applicationContext(): Context = context.applicationContext
    fun connectivityManager(): ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
