/*
 * Fetches upgrade information once the network reports connected, retries failed requests with
 * growing delays, and publishes the result through upgradeLive. A MediatorLiveData only listens to
 * its sources while it has an active observer, so the network observer wired in init runs only
 * after preload() is called. Once a fetch succeeds, lastFetchOk makes every later network change
 * return without fetching.
 */
package app.home

import app.api.UpgradeApi
import app.data.Injection
import app.net.NetworkRepository
import com.miderex.mangovpn.home.model.UpgradeInfo
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UpgradeRepository(
    private val upgradeApi: UpgradeApi,
    networkRepository: NetworkRepository
) {
    
    val upgradeLive = MediatorLiveData<UpgradeInfo> ()
    /**
     * Seconds to wait between attempts. The index is advanced before each delay, so waits run 2,
     * 4, 8, 16, then 16 again, and retryIndex is not reset between jobs.
     */
    private val retryDelays = arrayListOf(1, 2, 4, 8, 16)
    private var retryIndex = 0
    private var fetching = false
    private var lastFetchOk = false
    private var retryJob: Job? = null
    
    init {
        // addSource has to be called on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            upgradeLive.addSource(networkRepository.connectedLive, Observer {
                // While a retry loop is running, further network changes are ignored.
                if (retryJob?.isActive == true) {
                    return@Observer
                }
                retryJob = GlobalScope.launch(Dispatchers.IO) {
                    // it is the connected value captured when this observer fired, so the loop
                    // keeps retrying even if the network drops later. It ends only once a fetch
                    // succeeds.
                    if (true != it || lastFetchOk || fetching) {
                        return@launch
                    }
                    var info = fetchUpgradeInfo()
                    do {
                        if (null != info) {
                            upgradeLive.postValue(info)
                            
                        } else {
                            retryIndex = if (retryIndex >= retryDelays.size - 1) {
                                retryDelays.size - 1
                            } else {
                                retryIndex + 1
                            }
                            delay(retryDelays[retryIndex] * 1000L)
                        }
                        
                        if (true != it || lastFetchOk || fetching) {
                            return@launch
                        }
                        
                        info = fetchUpgradeInfo()
                    } while (true)
                }
            })
        }
    }

    object NoOpObserver : Observer<UpgradeInfo> {
        override fun onChanged(info: UpgradeInfo?) {
            // no ops
        }
    }

    /**
     * Returns the API result, or null when the call throws. fetching stays true for the duration
     * of the call.
     */
    suspend fun fetchUpgradeInfo() = try {
        fetching = true
        upgradeApi.getUpgradeInfo().apply {
            lastFetchOk = true
            fetching = false
        }
    } catch (exception: Exception) {
        lastFetchOk = false
        fetching = false
        null
    }

    fun preload() {
        GlobalScope.launch(Dispatchers.Main) {
            upgradeLive.observeForever(NoOpObserver)
        }
    }
    
    companion object {
        private val TAG = UpgradeRepository::class.java.simpleName
        private var instance: UpgradeRepository? = null
        
        fun getInstance() = instance ?: synchronized(UpgradeRepository::class.java) {
            instance ?: UpgradeRepository(
                Injection.createService(UpgradeApi::class.java),
                NetworkRepository.getInstance()
            ).also { instance = it }
        }
    }
    
}
