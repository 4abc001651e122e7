/*
 * Pairs a log type with its payload block and a creation time, and picks the upload address for
 * that type once, when the object is built. Because url is a val computed at construction,
 * assigning a new type afterwards leaves url pointing at the old endpoint.
 */
package com.miderex.mangovpn.datasource.db.entity

import androidx.annotation.Keep
import app.net.ApiUrls
import java.util.Calendar
import java.util.TimeZone

/**
 * Only type and block are constructor properties, so equals, hashCode and toString use just those
 * two. copy runs the body again, so the copy gets id 0, a new time and a url recomputed from its
 * type.
 */
@Keep
data class LogEntity(var type: String, var block: String) {
    /**
     * Every new object starts at 0, and nothing in this class assigns another value.
     */
    var id: Int = 0
    /**
     * Milliseconds since the epoch at construction; the GMT zone does not change this value.
     */
    var time: Long = Calendar.getInstance(TimeZone.getTimeZone("GMT")).time.time
    // Upload endpoint for this log type; null for unknown types
    val url: String? = when (type) {
        "disconnect" -> ApiUrls.instance.tertiaryUrl + "/disc"
        "uploadChannel" -> ApiUrls.instance.tertiaryUrl + "/attr"
        "uploadKochava" -> ApiUrls.instance.tertiaryUrl + "/koch"
        "apiCall" -> ApiUrls.instance.tertiaryUrl + "/api"
        "quickLaunch" -> ApiUrls.instance.tertiaryUrl + "/fast"
        "singleConnection" -> ApiUrls.instance.tertiaryUrl + "/scon"
        "globalProxyChange" -> ApiUrls.instance.tertiaryUrl + "/pset"
        "admobPurchase" -> ApiUrls.instance.tertiaryUrl + "/pruc"
        "userViews" -> ApiUrls.instance.tertiaryUrl + "/view"
        "admobClick" -> ApiUrls.instance.tertiaryUrl + "/adclk"
        "pangleClick" -> ApiUrls.instance.tertiaryUrl + "/csjclk"
        "checkConnection" -> ApiUrls.instance.tertiaryUrl + "/netdiag"
        "harbourAdsClick" -> ApiUrls.instance.tertiaryUrl + "/adclick"
        "speedTest" -> ApiUrls.instance.tertiaryUrl + "/spt"
        "usageRating" -> ApiUrls.instance.tertiaryUrl + "/rate"
        "allApps" -> ApiUrls.instance.tertiaryUrl + "/inst"
        "pangleShow" -> ApiUrls.instance.tertiaryUrl + "/csjdsp"
        "hosts" -> ApiUrls.instance.tertiaryUrl + "/acc"
        "globalProxyList" -> ApiUrls.instance.tertiaryUrl + "/plst"
        "serversPing" -> ApiUrls.instance.tertiaryUrl + "/delay"
        "connOverview" -> ApiUrls.instance.tertiaryUrl + "/conn"
        "showHarbourAds" -> ApiUrls.instance.tertiaryUrl + "/addisp"
        "realtimeTraffic" -> ApiUrls.instance.tertiaryUrl + "/con2"
        "admobShow" -> ApiUrls.instance.tertiaryUrl + "/addsp"
        "upgrade" -> ApiUrls.instance.tertiaryUrl + "/upd"
        else -> null
    }
}
