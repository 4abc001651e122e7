/*
 * Shows a summary of one finished connection: the flag, country, server IP, download and upload
 * totals, duration and a premium badge, all read from a UsageReport that Launcher.start puts into
 * the launching intent. onCreate sets the layout and then calls populateViews once, which reads
 * the report, formats the figures through formatTraffic and formatDuration, asks AdsViewModel to
 * fill the ad slot, and wires the star rating. A rating change either opens RatingFragment or
 * FeedbackActivity and logs the result through AdAnalytics and AnalysisRepository.
 */
package com.miderex.mangovpn.home.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide

import com.free.vpn.mango.proxy.unblock.R
import com.miderex.mangovpn.base.BaseActivity
import com.miderex.mangovpn.location.model.UsageReport
import com.miderex.mangovpn.ratingstar.RatingBar
import com.miderex.mangovpn.slider.ui.activity.FeedbackActivity

import app.data.AppPreferences

import app.analysis.AdAnalytics
import app.analysis.AnalysisRepository
import app.rating.RatingFragment
import app.home.AdsViewModel
import common.ViewIds
import common.ObjectFormatter

import java.util.Locale

class UsageActivity : BaseActivity() {

    /**
     * Result of showAdInto; decides whether the ad container is visible.
     */
    private var adShown = false
    private var usageReport: UsageReport? = null
    private val viewModel: AdsViewModel by viewModels {
        viewModelFactory
    }

    /**
     * Builds a pattern such as "%.2f" from the digit count, so formatDecimal(1.5f, 2) gives
     * "1.50"; Locale.ENGLISH keeps a period as the decimal separator whatever the device locale.
     */
    fun formatDecimal(n: Float, d: Int): String {
        val format ="%." + d + "f"
        return  String.format(Locale.ENGLISH,format, n)
    }


    // Values up to 999 KB are shown in KB, larger ones in MB with two decimals
    fun formatTraffic(n: Long?): Pair<String, String> {
        // Null and negative byte counts both fall back to "0" KB.
        if(n == null){
            return Pair("0", "KB")
        }else if(n < 0 ) {
            return Pair("0", "KB")
        }else{
            // The KB check uses the float value, but the KB text uses integer division: 512000
            // bytes gives f = 500.0 and "500" KB, while 1048576 bytes gives f = 1024.0 and "1.00"
            // MB.
            val f = (n / 1024.toFloat() )
            if( f in 0.0..999.0 ){
                return Pair((n / 1024).toString() , "KB")
            }else{
                return Pair( formatDecimal((n / 1024.toFloat() / 1024).toFloat(), 2) , "MB" )
            }
        }
    }

    fun formatDuration(n: Long): String {
        return ObjectFormatter.formatTime(n)
    }

    fun populateViews() {

        // The report is null if the activity was started without this extra; the views below then
        // get null text, zero traffic and zero duration.
        this.usageReport = intent?.getParcelableExtra("com.miderex.core.KEY_DISCONNECT_USAGE_REPORT")
        TAG

        // With no report or no flag the load model is null.
        Glide.with(findViewById<AppCompatImageView>(ViewIds.iv_country_flag))
            .load( usageReport?.let { report ->
                report.getCountryFlag()?.let {  ObjectFormatter.flagImage(it) }
            } )
            .into(findViewById<AppCompatImageView>(ViewIds.iv_country_flag))

        findViewById<TextView>(ViewIds.tv_usage_country).text = usageReport?.getCountryName()?.uppercase(Locale.ENGLISH)

        findViewById<TextView>(ViewIds.tv_country_ip).text = usageReport?.getServerIp()

        val down = formatTraffic(usageReport?.getRxTotal())
        val up = formatTraffic(usageReport?.getTxTotal())

        findViewById<TextView>(ViewIds.tv_download_size).text = down.first

        findViewById<TextView>(ViewIds.tv_download_unit).text = down.second

        findViewById<TextView>(ViewIds.tv_upload_size).text = up.first

        findViewById<TextView>(ViewIds.tv_upload_unit).text = up.second

        findViewById<TextView>(ViewIds.tv_usage_time).text = formatDuration( usageReport?.getDuration() ?: 0 )

        findViewById<AppCompatImageView>(ViewIds.iv_premium).visibility = if( usageReport?.isPremium() ?: false ) View.VISIBLE else View.GONE

        // The ad container is hidden unless the view model reports that an ad was placed in it.
        this.adShown = viewModel.showAdInto(this, findViewById<FrameLayout>(ViewIds.fl_ads))
        findViewById<FrameLayout>(ViewIds.fl_ads).visibility =  if( !adShown ) View.GONE else View.VISIBLE

        findViewById<ImageView>(ViewIds.iv_nav).drawable?.setAutoMirrored(true)
        findViewById<ImageView>(ViewIds.iv_nav).setOnClickListener {
            finish()
        }

        findViewById<TextView>(ViewIds.tv_rating_us_title).text = getString(R.string.usage_report_rating_us_title)
        findViewById<TextView>(ViewIds.tv_rating_us_content).visibility = View.GONE
        findViewById<Button>(ViewIds.btn_rating_feedback).visibility = View.GONE

        // The listener is attached only if the star view is found.
        findViewById<RatingBar>(ViewIds.ad_stars)?.setOnRatingBarChangeListener(object :
            RatingBar.OnRatingBarChangeListener {
            override fun onRatingChange(
                oldRating: Int,
                newRating: Int,
                ratingBar: RatingBar?
            ) {

                findViewById<RatingBar>(ViewIds.ad_stars).visibility = View.INVISIBLE
                findViewById<TextView>(ViewIds.tv_rating_us_content).text = getString(R.string.usage_report_rating_us_good_content)
                findViewById<TextView>(ViewIds.tv_rating_us_content).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.tv_rating_us_title).visibility = View.INVISIBLE

                // Equal old and new ratings take the positive path, which may show RatingFragment
                // once AppPreferences allows it and always reports a rating of 5; any other change
                // opens FeedbackActivity and reports oldRating.
                if (newRating == oldRating) {
                    if( AppPreferences.shouldShowRating() ){
                        AppPreferences.onRatingShown()
                        RatingFragment.show(this@UsageActivity)
                    }
                    // usageReport!! throws if no report extra was supplied.
                    AdAnalytics.reportRating(usageReport!!, 5)
                }else{
                    startActivity(Intent(this@UsageActivity, FeedbackActivity::class.java))
                    AdAnalytics.reportRating(usageReport!!, oldRating)
                }

                // The event name follows the same comparison, and its value is oldRating in both
                // cases.
                AnalysisRepository.getInstance().logEventWithValue(
                    if(newRating == oldRating) "stop_rate_good" else "stop_rate_bad",
                    oldRating
                )

            }
        })

        findViewById<Button>(ViewIds.btn_rating_feedback).setOnClickListener {
            // The action depends on the button's current text: if it matches the positive-button
            // string it opens the rating dialog, otherwise it opens the feedback screen.
            if( findViewById<Button>(ViewIds.btn_rating_feedback).text == getString(R.string.usage_report_rating_us_good_button_text) ) {
                RatingFragment.show(this@UsageActivity)
                AnalysisRepository.getInstance().logEvent("usage_rating_rate_us")
            } else {
                startActivity(Intent(this@UsageActivity, FeedbackActivity::class.java))
                AnalysisRepository.getInstance().logEvent("usage_rating_feedback")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar(true)
        // The layout must be set before populateViews, because that method looks up views by id.
        setContentView(R.layout.activity_usage)
        populateViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        TAG
    }

    companion object Launcher {
        /**
         * The report travels as a parcelable extra under the same key that populateViews reads.
         */
        fun start( context: Context, usageReport: UsageReport) {
            context.startActivity(Intent(context, UsageActivity::class.java).apply {
                putExtra("com.miderex.core.KEY_DISCONNECT_USAGE_REPORT", usageReport)
            })
        }
    }
}
