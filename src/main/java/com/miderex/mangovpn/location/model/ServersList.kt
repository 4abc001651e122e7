/*
 * Holds a server-list reply with an error code, plus the Server type that the city models reuse.
 * Server is parsed from JSON and crosses component boundaries as a Parcelable. Its identity rests
 * on serverId alone.
 */
package com.miderex.mangovpn.location.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class ServersList(
    @SerializedName("e")
    var errno: Int,
    @SerializedName("sl")
    var data: List<Server>?,
) {
    @Keep
    data class Server(
        @SerializedName("id")
        var serverId: Int,
        @SerializedName("conf")
        var config: String?,
        @SerializedName("204")
        var link: String?,
        @SerializedName("ss")
        var rating: String?,
    ) : Parcelable {
        /**
         * Not parceled, so an unparceled copy always starts false; toString still shows it.
         */
        var unavailable: Boolean = false

        /**
         * Reads fields in the order that writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(serverId)
            parcel.writeString(config)
            parcel.writeString(link)
            parcel.writeString(rating)
        }

        override fun describeContents(): Int = 0

        /**
         * Matches equals: two servers with the same id but a different config or rating count as
         * equal and collapse in sets.
         */
        override fun hashCode(): Int = serverId

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Server
            return serverId == other.serverId
        }

        override fun toString(): String {
            return "Server(serverId=$serverId, config=$config, link=$link, rating=$rating" +
                    ", unavailable=$unavailable)"
        }

        /**
         * The typed-list reads in CityWithOneServerVo use this CREATOR to rebuild servers.
         */
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Server> {
                override fun createFromParcel(parcel: Parcel): Server = Server(parcel)
                override fun newArray(size: Int): Array<Server?> = arrayOfNulls(size)
            }
        }
    }
}
