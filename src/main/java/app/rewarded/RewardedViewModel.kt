/*
 * Fetches the user's rewarded records once on the IO dispatcher and exposes them newest first. A
 * failed call, a null response or an empty record list yields a single placeholder record instead,
 * so observers always receive a one-or-more list.
 */
package app.rewarded

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import app.promo.RedeemRewardedRepository
import com.miderex.mangovpn.activities.model.RewardedRecord
import kotlinx.coroutines.Dispatchers

class RewardedViewModel(application: Application, redeemRewardedRepository: RedeemRewardedRepository) : AndroidViewModel(application) {

    /**
     * The builder block runs when the LiveData first gains an active observer, not at
     * construction.
     */
    val data: LiveData<List<RewardedRecord.Record>> = liveData(context = Dispatchers.IO) {
        val data = redeemRewardedRepository.apiGetRewards()
        if (data != null && data.isSuccess() && !data.records.isNullOrEmpty()) {
            emit(data.records!!.sortedByDescending { it.recordTime })
        } else {
            emit(arrayListOf(RewardedRecord.Record.empty()))
        }
    }

    /**
     * Same LiveData instance as data, offered under a second name.
     */
    val records: LiveData<List<RewardedRecord.Record>> get() = data
}
