/*
 * Supplies server data to the location screen through a one-shot LiveData that fetches the server
 * list from VpnManager. It also holds buffered channels for the server list, the city list and a
 * loading flag, and keeps the LocationRepository it was given.
 */
package app.location

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import com.miderex.mangovpn.location.model.AllServers2
import com.miderex.mangovpn.location.model.CityList
import com.miderex.sdk.exposed.VpnManager
import com.miderex.sdk.exposed.model.ServersList
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.Dispatchers

class LocationViewModel(application: Application, private val repository: LocationRepository) : AndroidViewModel(application) {

    /** 定义城市列表List频道 */
    private val cityChannel: Channel<List<CityList.City>> = Channel(2)
    private var serversLiveData: LiveData<ServersList?>? = null
    private val tag = "LocationViewModel"
    private val loadingChannel: Channel<Boolean> = Channel(1)
    /**
     * Polling first drops any value still buffered in the one-slot channel, so a new collector
     * does not receive a stale loading flag.
     */
    fun getLoadingChannel(): Channel<Boolean> {
        loadingChannel.poll()
        return loadingChannel
    }
    /** 定义服务器列表List频道 */
    private val serversChannel: Channel<ServersList?> = Channel(1)
    /**
     * As with the loading channel, a pending list is dropped before the channel is handed out.
     */
    fun getServersChannel(): Channel<ServersList?> {
        serversChannel.poll()
        return serversChannel
    }
    fun getAllServersFromNet(owner: LifecycleOwner): LiveData<ServersList?> {
        // While a fetch is pending, repeated calls return the same LiveData. After its single
        // emit, the owner's observers are removed and the field is cleared, so the next call
        // starts a fresh request.
        if (serversLiveData == null) {
            serversLiveData = liveData<ServersList?> {
                val list = VpnManager.apiGetServers()
                emit(list)
                // 拉取一次后移除观察者并清空
                serversLiveData?.removeObservers(owner)
                serversLiveData = null
            }
        }
        return serversLiveData!!
    }
    /** 读取本地服务器列表 */
    init {
        MutableLiveData(false)

        liveData<AllServers2?>(Dispatchers.IO) {
            val localAllServers: AllServers2? = getRepository().getLocalAllServers()
            emit(localAllServers)
        }
    }
    fun getRepository(): LocationRepository {
        return repository
    }
}
