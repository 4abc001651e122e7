package com.miderex.mangovpn.analysis.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The app's log config: per log type, the nation-id threshold below which the type is uploaded
 * (AnalysisRepository.isLogEnabled). Each JSON key is the upload path of its type in LogEntity;
 * a type the server leaves out stays 0, i.e. off.
 */
@Keep
data class LogConfig(
    @SerializedName("spt") var speedTest: Int = 0,
    @SerializedName("plst") var proxyList: Int = 0,
    @SerializedName("con2") var traffic: Int = 0,
    @SerializedName("csjdsp") var csjdsp: Int = 0,
    @SerializedName("inst") var installed: Int = 0,
    @SerializedName("api") var api: Int = 0,
    @SerializedName("delay") var delay: Int = 0,
    @SerializedName("pruc") var pruc: Int = 0,
    @SerializedName("upd") var upgrade: Int = 0,
    @SerializedName("fast") var quickLaunch: Int = 0,
    @SerializedName("acc") var accessHosts: Int = 0,
    @SerializedName("addsp") var addsp: Int = 0,
    @SerializedName("addisp") var adDisplay: Int = 0,
    @SerializedName("view") var view: Int = 0,
    @SerializedName("netdiag") var checkConnection: Int = 0,
    @SerializedName("disc") var disconnect: Int = 0,
    @SerializedName("koch") var koch: Int = 0,
    @SerializedName("rate") var rate: Int = 0,
    @SerializedName("csjclk") var csjclk: Int = 0,
    @SerializedName("adclick") var adClick: Int = 0,
    @SerializedName("adclk") var adclk: Int = 0,
    @SerializedName("conn") var connection: Int = 0,
    @SerializedName("attr") var attr: Int = 0,
    @SerializedName("pset") var proxyChange: Int = 0,
    @SerializedName("scon") var singleConnection: Int = 0,
)
