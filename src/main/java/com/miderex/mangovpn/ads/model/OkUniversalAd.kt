/*
 * Describes an ad response read by Gson. It has an error code, a queue of campaign ids, an update
 * interval and a list of Parcelable creatives. The companion keeps two concurrent id queues shared
 * by every instance, plus a sample response.
 */
package com.miderex.mangovpn.ads.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import java.util.concurrent.ConcurrentLinkedQueue

import com.google.gson.annotations.SerializedName

@Keep
data class OkUniversalAd(
    @SerializedName("e") var error: Int ?= null,
    @SerializedName("cids") var cids: ConcurrentLinkedQueue<Int> ?= null,
    @SerializedName("upin") var updateInterval: Int ?= null,
    @SerializedName("creative") var creative: List<OkAdUnit> ?= null,
    var uid: Int
) {
    companion object {
        /**
         * These are lock-free concurrent queues. Being in the companion object, they are shared by
         * every instance.
         */
        private val interstitials = ConcurrentLinkedQueue<Int>()
        private val naives = ConcurrentLinkedQueue<Int>()
        /**
         * The sample JSON uses the serialized keys above, with creative entries keyed by
         * OkAdUnit's own field names.
         */
        private val test = "{\"e\": 0, \"cids\": [2, 1, 2, 1, 2, 2, 2, 1, 1, 1], \"upin\": 600, \"creative\": [{\"cid\": 1, \"crid\": 2, \"type\": 1, \"title\": \"title\", \"desc\": \"desc\", \"logo\": \"http://www.baidu.com\", \"url\": \"http://www.baidu.com\"}, {\"cid\": 2, \"crid\": 3, \"type\": 1, \"title\": \"title\", \"desc\": \"desc\", \"logo\": \"https://www.baidu.com\", \"url\": \"https://www.baidu.com\"}]}"
    }
    @Keep
    data class OkAdUnit(
        val cid: Int,
        val crid: Int,
        val type: Int,
        val title: String ?= null,
        val desc: String ?= null,
        val logo: String ?= null,
        val url: String ?= null
    ): Parcelable {
        /**
         * The fields are read in exactly the order writeToParcel writes them. Reordering either
         * side breaks the round trip.
         */
        constructor(source: Parcel) : this(
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
        )

        /**
         * Returning 0 declares that no file descriptors are written.
         */
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(cid)
            dest.writeInt(crid)
            dest.writeInt(type)
            dest.writeString(title)
            dest.writeString(desc)
            dest.writeString(logo)
            dest.writeString(url)
        }
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<OkAdUnit> {
                override fun createFromParcel(source: Parcel): OkAdUnit = OkAdUnit(source)
                override fun newArray(size: Int): Array<OkAdUnit?> = arrayOfNulls(size)
            }
        }
    }
}
