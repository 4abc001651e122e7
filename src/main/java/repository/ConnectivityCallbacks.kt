package repository

/**
 * A connectivity source that tells its listeners when the connection comes and goes.
 */
interface ConnectivityCallbacks {
    fun onDestroy()

    interface ConnectivityListener {
        fun onConnectivityChanged(connected: Boolean)
    }
}
