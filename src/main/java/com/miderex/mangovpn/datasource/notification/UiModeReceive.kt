/*
 * Forwards wallpaper-changed broadcasts to a listener. Any other action is ignored.
 */
package com.miderex.mangovpn.datasource.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UiModeReceive : BroadcastReceiver() {


    override fun onReceive(context: Context?, intent: Intent) {
        if (android.content.Intent.ACTION_WALLPAPER_CHANGED == intent.action) {
            listener.onWallpaperChanged()
        }
    }

   /**
    * Must be set before the receiver gets ACTION_WALLPAPER_CHANGED. Otherwise the lateinit access
    * in onReceive throws.
    */
   lateinit var listener:WallpaperListener

    interface WallpaperListener {
        fun onWallpaperChanged()
    }
}
