/*
 * Holds ad data in nullable, mutable fields, so a record can start empty and be filled later. Each
 * record may carry creatives whose JSON keys are fixed by SerializedName.
 */
package com.miderex.mangovpn.datasource.db.entity

import androidx.annotation.Keep
import java.util.concurrent.ConcurrentLinkedQueue
import com.google.gson.annotations.SerializedName

/**
 * cids is a concurrent queue that several threads can add to or poll, while loadCids is a plain,
 * unsynchronized ArrayList.
 */
@Keep
data class HarbourAdEntity(var type: Int? = null, var e: Int? = null, var cids: ConcurrentLinkedQueue<Int>? = null, var upin: Long? = null, var creative: List<AdCreative>? = null, var loadCids: ArrayList<Int>? = null) {
    /**
     * Each JSON key matches its property name, and a missing key leaves that property at its null
     * default.
     */
    @Keep
    data class AdCreative(@SerializedName("cid") val cid:Int? = null, @SerializedName("crid") val crid: Int? = null, @SerializedName("ctype") val ctype: Int? = null, @SerializedName("title") val title: String? = null, @SerializedName("desc") val desc: String? = null, @SerializedName("logo") val logo: String? = null, @SerializedName("bgurl") val bgurl: String? = null, @SerializedName("bttxt") val bttxt: String? = null, @SerializedName("ttype") val ttype: Int? = null, @SerializedName("turl") val turl: String? = null, @SerializedName("tpackage") val tpackage: String? = null, @SerializedName("tsource") val tsource: String? = null)
}
