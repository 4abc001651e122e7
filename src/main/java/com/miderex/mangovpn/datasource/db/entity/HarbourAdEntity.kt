package com.miderex.mangovpn.datasource.db.entity

import androidx.annotation.Keep
import java.util.concurrent.ConcurrentLinkedQueue
import com.google.gson.annotations.SerializedName as c_2

/**
 * Every field is nullable with a default, so the class can be built with no arguments and filled
 * in later. cids is a concurrent queue, so it can be read and changed from several threads without
 * outside locking.
 */
@Keep
data class HarbourAdEntity(var type: Int? = null, var e: Int? = null, var cids: ConcurrentLinkedQueue<Int>? = null, var upin: Long? = null, var creative: List<AdCreative>? = null, var loadCids: ArrayList<Int>? = null) {
    /**
     * Each property carries an explicit key name, so renaming a Kotlin property does not change
     * the key it maps to.
     */
    @Keep
    data class AdCreative(@c_2("cid") val cid:Int? = null, @c_2("crid") val crid: Int? = null, @c_2("ctype") val ctype: Int? = null, @c_2("title") val title: String? = null, @c_2("desc") val desc: String? = null, @c_2("logo") val logo: String? = null, @c_2("bgurl") val bgurl: String? = null, @c_2("bttxt") val bttxt: String? = null, @c_2("ttype") val ttype: Int? = null, @c_2("turl") val turl: String? = null, @c_2("tpackage") val tpackage: String? = null, @c_2("tsource") val tsource: String? = null)
}
