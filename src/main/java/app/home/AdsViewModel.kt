package app.home

import android.app.Application
import android.content.Context
import android.view.ViewGroup
import app.ads.AdsRepository
import d1.a_2

class AdsViewModel(application: Application, private val ads: AdsRepository) : a_2(application)  {
    /**
     * The context argument is unused; only the parent view and the fixed value 3 reach the
     * repository.
     */
    fun showAdInto(context: Context, parent: ViewGroup) : Boolean
     {
        return ads.showUsageReportNativeAd(
            parent,
            3
        )
    }
}
