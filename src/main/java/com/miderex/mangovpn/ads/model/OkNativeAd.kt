/*
 * Models one native ad creative and carries out its click: either opens a Play Store listing with
 * a campaign referrer or opens a URL. It can be filled from a HarbourAdEntity.AdCreative.
 * performAction is the entry point. It picks the target by ttype and then, in the background,
 * reports the click through AdClickReporter unless tsource is null or "1". Every launch uses the
 * context from AppApplication.currentContext(), not the one passed in.
 */
package com.miderex.mangovpn.ads.model

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.annotation.Keep

import network.AdClickReporter

import com.miderex.mangovpn.AppApplication
import com.miderex.mangovpn.datasource.db.entity.HarbourAdEntity

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Keep
data class OkNativeAd(
    var cid: Int ?= null,
    var crid: Int ?= null,
    var ctype: Int ?= null,
    var title: String ?= null,
    var desc: String ?= null,
    var logo: String ?= null,
    var bgurl: String ?= null,
    var bttxt: String ?= null,
    var ttype: Int ?= null,
    var turl: String ?= null,
    var tpackage: String ?= null,
    var tsource: String ?= null
) {
    /**
     * Declared in the body rather than the primary constructor, so it is left out of the data
     * class's equals, hashCode, toString and copy.
     */
    private var clicked = false
    /**
     * Copies every field of the creative one to one into the no-argument instance.
     */
    constructor(okAdUnit: HarbourAdEntity.AdCreative): this() {
        cid = okAdUnit.cid
        crid = okAdUnit.crid
        ctype = okAdUnit.ctype
        title = okAdUnit.title
        desc = okAdUnit.desc
        logo = okAdUnit.logo
        bgurl = okAdUnit.bgurl
        bttxt = okAdUnit.bttxt
        ttype = okAdUnit.ttype
        turl = okAdUnit.turl
        tpackage = okAdUnit.tpackage
        tsource = okAdUnit.tsource
    }
    private fun jumpToBrowser(url: String) {
        val context = AppApplication.currentContext()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the start work when the context is not an Activity. A
            // null context starts nothing, and a missing handler is swallowed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }
    private fun openAppWithPackage(packageName: String, referrer: String) {
        var resolved = false
        val context = AppApplication.currentContext()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName$referrer"))
        val activities = context?.packageManager?.queryIntentActivities(intent, 0) ?: emptyList()
        for (info in activities) {
            // play store app
            if (info.activityInfo.applicationInfo.packageName == "com.android.vending") {
                val activityInfo = info.activityInfo
                val name = ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.setComponent(name)
                try {
                    context?.startActivity(intent)
                } catch (ignored: Exception) {
                }
                // This is set whether or not startActivity threw. The web fallback therefore runs
                // only when no Play Store activity matched.
                resolved = true
                break
            }
        }
        if (!resolved) {
            try {
                // The same package and referrer are sent as an https Play Store page. This is for
                // devices without the store app.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName$referrer"))
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context?.startActivity(browserIntent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }
    fun performAction(context: Context) {
        // A null or any other ttype value takes the browser path.
        if (ttype != null && ttype == 1) {
            val str = "MyAnalysis Gp cid:$cid"
            println(str)
            // The referrer is URL-encoded, so for cid 7 the tail becomes
            // "&referrer=utm_source%3Dmaster_app%26utm_medium%3Dandroid_app%26utm_campaign%3D7". A
            // null package becomes an empty id.
            openAppWithPackage(tpackage.orEmpty(), "&referrer=" + URLEncoder.encode("utm_source=master_app&utm_medium=android_app&utm_campaign=$cid", "utf-8"))
        } else {
            jumpToBrowser(turl.orEmpty())
        }
        // The click is reported on the IO dispatcher, so the caller is not blocked. Any exception
        // is wrapped and dropped, so a failed report never reaches the caller.
        if (tsource != null && tsource != "1") {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    AdClickReporter.execute(tsource.orEmpty())
                } catch (e: Exception) {
                    ExceptionHolder(e)
                }
            }
        }
        // The flag only moves from false to true, and repeat clicks leave it set.
        if (!clicked) {
            clicked = true
        }
    }
}
