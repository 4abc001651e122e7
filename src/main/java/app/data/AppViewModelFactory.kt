/*
 * Builds each screen's ViewModel by matching the requested class against a fixed list and passing
 * the Application plus the repositories that ViewModel takes, each fetched through that
 * repository's static accessor. The checks run in order and the first match wins; a class matching
 * none of them raises IllegalArgumentException.
 */
package app.data

import android.app.Application
import app.ads.AdsRepository
import app.analysis.AnalysisRepository
import app.analysis.AnalysisViewModel
import app.apps.AppsViewModel
import app.home.AdsViewModel
import app.home.AppsRepository
import app.home.UpgradeRepository
import app.location.LocationRepository
import app.location.LocationViewModel
import app.net.NetworkRepository
import app.promo.AppShareViewModel
import app.promo.EnterCodeViewModel
import app.promo.FeedbackRepository
import app.promo.FeedbackViewModel
import app.promo.RedeemRewardedRepository
import app.promo.ShareRepository
import app.rewarded.RewardedViewModel
import com.miderex.mangovpn.home.HomeViewModel
import com.miderex.mangovpn.welcome.WelcomeViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModel

class AppViewModelFactory(@JvmField val application: Application) : ViewModelProvider.Factory {

    /**
     * isAssignableFrom is true when modelClass is the listed class or one of its supertypes, so
     * asking for ViewModel itself would return a LocationViewModel. The unchecked cast to T holds
     * because the returned object is an instance of the matched class.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LocationViewModel::class.java))
            return LocationViewModel(application, LocationRepository.obtain()) as T
        if (modelClass.isAssignableFrom(WelcomeViewModel::class.java))
            return WelcomeViewModel(application) as T
        if (modelClass.isAssignableFrom(HomeViewModel::class.java))
            // HomeViewModel takes six repositories; ShareRepository and RedeemRewardedRepository
            // come through the same getInstance accessors used for the view models further down.
            return HomeViewModel(application, AppsRepository.getInstance(), UpgradeRepository.getInstance(), AdsRepository.getInstance(), NetworkRepository.getInstance(), RedeemRewardedRepository.getInstance(), ShareRepository.getInstance()) as T
        if (modelClass.isAssignableFrom(AppsViewModel::class.java))
            return AppsViewModel(application, AppsRepository.getInstance(), AnalysisRepository.getInstance()) as T
        if (modelClass.isAssignableFrom(AppShareViewModel::class.java))
            return AppShareViewModel(application, ShareRepository.getInstance()) as T
        if (modelClass.isAssignableFrom(AnalysisViewModel::class.java))
            return AnalysisViewModel(application, AnalysisRepository.getInstance()) as T
        if (modelClass.isAssignableFrom(FeedbackViewModel::class.java))
            return FeedbackViewModel(application, FeedbackRepository.getInstance(), AndroidResourceRepository.getInstance()) as T
        if (modelClass.isAssignableFrom(RewardedViewModel::class.java))
            return RewardedViewModel(application, RedeemRewardedRepository.getInstance()) as T
        if (modelClass.isAssignableFrom(EnterCodeViewModel::class.java))
            return EnterCodeViewModel(application, RedeemRewardedRepository.getInstance(), ShareRepository.getInstance()) as T
        if (modelClass.isAssignableFrom(AdsViewModel::class.java))
            return AdsViewModel(application, AdsRepository.getInstance()) as T
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
