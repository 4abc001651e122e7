/*
 * Exposes the app list LiveData, taken once from the given ShareRepository, to the UI and keeps
 * that repository reachable as a public property.
 */
package app.promo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.miderex.mangovpn.home.model.AppInfo

class AppShareViewModel( application: Application,  shareRepository: ShareRepository) :
    AndroidViewModel(application) {

    private val repository = shareRepository
    val appList: LiveData<List<AppInfo>> = shareRepository.getAppsLiveData()
    val shareRepository = shareRepository

}
