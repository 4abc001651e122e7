/*
 * Turns connectivity broadcasts into a LiveData flag. After register, each CONNECTIVITY_CHANGE
 * broadcast checks the active network and posts true when it is connected, otherwise false.
 */
package com.miderex.mangovpn.datasource.net.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.MutableLiveData
import app.net.callback.NetworkCallbacks

class NetworkStateReceiver(val liveData: MutableLiveData<Boolean>) : BroadcastReceiver(), NetworkCallbacks {


    /**
     * The action string is the value of ConnectivityManager.CONNECTIVITY_ACTION, which onReceive
     * checks again.
     */
    override fun register(context: Context) {
        context.registerReceiver(
            this, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )
    }

    override fun onAvailable(network: Network?) {
        // Assigning value directly requires the main thread, which is where onReceive runs.
        liveData.value = true
    }

    fun onDisconnected() {
        liveData.value = false
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            // activeNetworkInfo is null when there is no default network, so that case counts as
            // disconnected.
            if (networkInfo != null && networkInfo.isConnected) {
                onAvailable()
            } else {
                onDisconnected()
            }
        }
    }

}
