/*
 * Keeps two promo-code results for the screen: the loaded reward records and the outcome of
 * checking an entered code. Each call runs its repository request in a GlobalScope coroutine and
 * posts the result into a private MutableLiveData, which the screen observes through the matching
 * getter. A null from the repository is posted unchanged, so observers must read null as a failed
 * request. The share repository is only passed through from the constructor.
 */
package app.promo

import android.app.Application
import com.miderex.mangovpn.activities.model.RewardedRecord
import com.miderex.mangovpn.activities.model.RewardedResult
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EnterCodeViewModel(
    application: Application,
    private val rewardedRepository: RedeemRewardedRepository,
    private val getShareRepository: ShareRepository
) : androidx.lifecycle.AndroidViewModel(application) {

    private val rewardedResultLiveData = MutableLiveData<RewardedResult>()
    private val rewardedRecordLiveData = MutableLiveData<RewardedRecord>()

    val records: MutableLiveData<RewardedRecord>
        get() = rewardedRecordLiveData

    val promoResult: MutableLiveData<RewardedResult>
        get() = rewardedResultLiveData

    fun loadRecords() {
        GlobalScope.launch {
            val result = rewardedRepository.apiGetRewards()
            if (result != null)
                // The coroutine runs off the main thread, so postValue is used rather than
                // setValue, and observers get the value on the main thread.
                rewardedRecordLiveData.postValue(result)
            else
                rewardedRecordLiveData.postValue(null)
        }
    }

    val shareRepository: ShareRepository = getShareRepository

    fun verifyPromo(promoCode: String) {
        GlobalScope.launch {
            val result = rewardedRepository.apiVerifyPromoCode(promoCode)
            if (result != null)
                rewardedResultLiveData.postValue(result)
            else
                rewardedResultLiveData.postValue(null)
        }
    }
}
