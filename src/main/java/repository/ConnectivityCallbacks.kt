/*
 * Lets one connectivity source also serve as Glide's monitor. onStart and onStop do nothing by
 * default, and implementers must supply onDestroy. Listeners are told of each change through a
 * connected flag.
 */
package repository

import com.bumptech.glide.manager.ConnectivityMonitor

/**
 * A connectivity source that tells its listeners when the connection comes and goes.
 */
interface ConnectivityCallbacks : ConnectivityMonitor {
    // Glide's monitor (MyGlideModule hands NetworkRepository to Glide); only onDestroy is used.
    override fun onStart() {}
    override fun onStop() {}
    override fun onDestroy()

    interface ConnectivityListener {
        fun onConnectivityChanged(connected: Boolean)
    }
}
