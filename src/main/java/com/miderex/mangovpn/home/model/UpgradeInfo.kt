/*
 * Describes an upgrade notice whose fields Gson reads from short JSON keys. It is also a
 * Parcelable, so it can be passed between Android components. Whether the upgrade is forced is
 * derived from the action code.
 */
package com.miderex.mangovpn.home.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class UpgradeInfo(
    @SerializedName("e") var errno: Int,
    @SerializedName("vc") var versionCode: Int,
    @SerializedName("vn") var versionName: String?,
    @SerializedName("t") var title: String?,
    @SerializedName("c") var content: List<String>?,
    @SerializedName("a") var action: Int,
    @SerializedName("g") var gp: String?,
    @SerializedName("u") var apkLink: String?,
) : Parcelable {

    /**
     * Only action 1 counts as forced, and every other value does not.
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
     * Reads the fields in the same order that writeToParcel writes them. If either order changes
     * without the other, the values read back are corrupted.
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
        // A null list is written as a null marker, and createStringArrayList turns that marker
        // back into null.
        dest.writeStringList(content)
        dest.writeInt(action)
        dest.writeString(gp)
        dest.writeString(apkLink)
    }
}
