/*
 * Adapts an activity into a no-argument function that returns the activity's view model store on
 * each call.
 */
package com.miderex.mangovpn.welcome.ui.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
