/*
 * Exposes the ad repository to the home screen: showAdInto passes the given parent view to the
 * usage-report native ad call and returns that call's Boolean result.
 */
package app.home

import android.app.Application
import android.content.Context
import android.view.ViewGroup
import app.ads.AdsRepository
import androidx.lifecycle.AndroidViewModel

class AdsViewModel(application: Application, private val ads: AdsRepository) : AndroidViewModel(application)  {
    fun showAdInto(context: Context, parent: ViewGroup) : Boolean
     {
        return ads.showUsageReportNativeAd(
            parent,
            3
        )
    }
}
