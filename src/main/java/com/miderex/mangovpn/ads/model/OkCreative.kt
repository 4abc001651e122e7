/*
 * Holds one ad creative's ids and type plus optional title, description, logo and url. It flattens
 * itself into a Parcel so it can pass between Android components.
 */
package com.miderex.mangovpn.ads.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class OkCreative(
    val cid: Int,
    val crid: Int,
    val type: Int,
    val title: String? = null,
    val desc: String? = null,
    val logo: String? = null,
    val url: String? = null
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
     * other shifts every later value.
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
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(cid)
        writeInt(crid)
        writeInt(type)
        writeString(title)
        writeString(desc)
        writeString(logo)
        writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OkCreative> = object : Parcelable.Creator<OkCreative> {
            override fun createFromParcel(source: Parcel): OkCreative = OkCreative(source)
            override fun newArray(size: Int): Array<OkCreative?> = arrayOfNulls(size)
        }
    }
}
