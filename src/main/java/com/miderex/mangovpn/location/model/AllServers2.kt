/*
 * Extends the AllServers shape with a map from string keys to integer lists and a timestamp. Both
 * are carried through Parcels in the same write and read order as the other fields. Companion
 * helpers decide whether a response that may be null is usable.
 */
package com.miderex.mangovpn.location.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class AllServers2(
    @SerializedName("e")
    var code: Int,

    @SerializedName("cp")
    var port: Int,

    @SerializedName("s")
    var normalServers: MutableList<CityAndServersVo2>?,

    @SerializedName("p")
    var premiumServers: MutableList<CityAndServersVo2>?,

    @SerializedName("mm")
    var mcc: HashMap<String, List<Int>>?,

    @SerializedName("ts")
    var time: Long=0
) : Parcelable {

    fun isSuccess(): Boolean {
        return code == 0
    }


    /**
     * The map is read back through Java serialization with an unchecked cast, so its element types
     * are not checked. Field order must match writeToParcel exactly, with the map before the
     * timestamp.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.createTypedArrayList(CityAndServersVo2.CREATOR),
        source.createTypedArrayList(CityAndServersVo2.CREATOR),
        source.readSerializable() as HashMap<String, List<Int>>?,
        source.readLong()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeInt(port)
        dest.writeTypedList(normalServers)
        dest.writeTypedList(premiumServers)
        dest.writeSerializable(mcc)
        dest.writeLong(time)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Distinct int codes 0 through 4, named for how old a list's timestamp is.
         */
        const val LIST_NO_TIMESTAMP = 0

        const val LIST_OUT_DATED = 1

        const val LIST_INNER_THREE_DAY = 2

        const val LIST_INNER_ONE_DAY = 3

        const val LIST_INNER_30_MIN = 4

        @JvmField
        val CREATOR: Parcelable.Creator<AllServers2> = object : Parcelable.Creator<AllServers2> {
            override fun createFromParcel(source: Parcel): AllServers2 {
                return AllServers2(source)
            }

            override fun newArray(size: Int): Array<AllServers2?> {
                return arrayOfNulls(size)
            }
        }


        /**
         * Null input gives false. Otherwise the result is true when at least one of the two lists
         * is non-null and non-empty, so a response with only premium servers still counts.
         */
        fun hasServers(servers: AllServers2?): Boolean {
            return servers?.let {
                (servers.normalServers.isNullOrEmpty().not())
                    || servers.premiumServers.isNullOrEmpty().not()
            } ?: false
        }

        /** A successful answer (code 0) that holds servers, as the SDK's AllServers2.isValid. */
        fun isValid(servers: AllServers2?): Boolean = servers?.isSuccess() == true && hasServers(servers)
    }


}
