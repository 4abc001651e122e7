/*
 * Keeps a shared Retrofit instance behind a one-time init. init stores the config and context in
 * AppContext, then reads ServiceHolder.retrofit.value on the IO dispatcher so that value is
 * prepared in the background. getRetrofit throws until init has run.
 */
package com.miderex.network

import android.content.Context
import androidx.annotation.Keep
import device.AppContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import service.ServiceHolder
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Retrofit

@Keep
object NetworkManager {

    private val initLock = AtomicBoolean(false)

    suspend fun getRetrofit(): Retrofit {
        if (initLock.get().not()) {
            throw IllegalStateException("You must call NetworkManager.init() first!")
        }
        return ServiceHolder.retrofit.value
    }

    fun init(context: Context, config: OkNetworkConfig) {
        // compareAndSet lets only the first call through, so repeated or concurrent init calls are
        // no-ops and keep the first context and config.
        if (initLock.compareAndSet(false, true)) {
            AppContext.config = config
            AppContext.context = context
            GlobalScope.launch(Dispatchers.IO) {
                getRetrofit()
            }
        }
    }
}
