/*
 * Holds a server-list response that Gson fills from short JSON keys, and lets it be passed in
 * Android Parcels. The Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them: code, port, the normal list, then the premium list.
 */
package com.miderex.mangovpn.location.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class AllServers(
    @SerializedName("e")
    var code: Int,

    @SerializedName("cp")
    var port: Int,

    @SerializedName("s")
    var normalServers: MutableList<CityAndServersVo>?,

    @SerializedName("p")
    var premiumServers: MutableList<CityAndServersVo>?
) : Parcelable{

    /**
     * Only a code of 0 counts as success; every other value, negative ones included, is a failure.
     */
    fun isSuccess(): Boolean {
        return code == 0
    }

    /**
     * A null list written by writeTypedList is read back as null by createTypedArrayList, so null
     * lists survive the round trip.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.createTypedArrayList(CityAndServersVo.CREATOR),
        source.createTypedArrayList(CityAndServersVo.CREATOR)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeInt(port)
        dest.writeTypedList(normalServers)
        dest.writeTypedList(premiumServers)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AllServers> = object : Parcelable.Creator<AllServers> {

            override fun createFromParcel(source: Parcel): AllServers {
               return AllServers(source)
            }

            override fun newArray(size: Int): Array<AllServers?> {
                return arrayOfNulls(size)
            }
        }

    }
}
