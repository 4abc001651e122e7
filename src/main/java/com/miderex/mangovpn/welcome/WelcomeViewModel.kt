/*
 * Lets the welcome screen show the app-start interstitial through the shared ads repository,
 * forwarding an optional listener and returning whatever ad it yields.
 */
package com.miderex.mangovpn.welcome

import android.app.Application
import androidx.annotation.Keep
import androidx.lifecycle.AndroidViewModel
import app.ads.Ad
import app.ads.AdsRepository

@Keep
class WelcomeViewModel(application: Application) : AndroidViewModel(application) {
    fun showStartupAds(listener: Ad.AdListenerAdapter? = null): Ad? {
        return AdsRepository.appAdsRepository.showAppStartInterstitialAd(listener)
    }

    fun preLoadApps() {
    }
}
