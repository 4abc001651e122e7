/*
 * Hands ViewModelLazy the activity's view model store, read from the activity each time it is
 * invoked.
 */
package com.miderex.mangovpn.home.ui.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreSupplier(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
