package com.miderex.mangovpn.home.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import u8.c_2

@Keep
data class UpgradeInfo(
    @c_2("e") var errno: Int,
    @c_2("vc") var versionCode: Int,
    @c_2("vn") var versionName: String?,
    @c_2("t") var title: String?,
    @c_2("c") var content: List<String>?,
    @c_2("a") var action: Int,
    @c_2("g") var gp: String?,
    @c_2("u") var apkLink: String?,
) : Parcelable {

    /**
     * Only action 1 means forced; any other value is optional.
     */
    fun forced(): Boolean {
        return action == 1
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UpgradeInfo> {
            override fun createFromParcel(source: Parcel) = UpgradeInfo(source)
            override fun newArray(size: Int) = arrayOfNulls<UpgradeInfo>(size)
        }
    }

    /**
     * Reads must follow the exact order and types used in writeToParcel, or every later field is
     * misread.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.readString(),
        source.readString(),
        source.createStringArrayList(),
        source.readInt(),
        source.readString(),
        source.readString()
    )

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(errno)
        dest.writeInt(versionCode)
        dest.writeString(versionName)
        dest.writeString(title)
        // Paired with createStringArrayList on read; a null list comes back as null.
        dest.writeStringList(content)
        dest.writeInt(action)
        dest.writeString(gp)
        dest.writeString(apkLink)
    }
}
