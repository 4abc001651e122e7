/*
 * Holds a city that Gson builds from short JSON keys, together with its servers, of which only the
 * first affects identity and display. Ping results are written through testPing. Its setter stamps
 * the time for any value except -1, and needPing compares that stamp with TEST_PING_INTERVAL.
 * Equality uses city id, nation, first server id and groupId. hashCode uses the same fields minus
 * the server id, so equal objects still hash alike. As a Parcelable, only the constructor fields
 * are written, in an order the Parcel constructor reads back.
 */
package com.miderex.sdk.connection.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class CityWithOneServerVo(
    @SerializedName(value = "cid")
    var cityId: Int,
    @SerializedName(value = "vps", alternate = ["sl"])
    var serversList: List<ServersList.Server>?,
    @SerializedName(value = "cty")
    var cityName: String?,
    @SerializedName(value = "crty")
    var nation: String?,
    @SerializedName(value = "abrv")
    var abbreviation: String?,
    @SerializedName(value = "sp")
    var speedTestFilePath: List<String>?,
    @SerializedName(value = "isp")
    var isPremium: Boolean = false,
    @SerializedName(value = "groupId")
    var groupId: Int
) : Parcelable {
    @Expose(serialize = false, deserialize = false)
    var isRecommended = false

    @Expose(serialize = true, deserialize = true)
    private var lastTestPingTime: Long = 0

    @Expose(serialize = true, deserialize = true)
    var testPing: Int = 0
        set(value) {
            field = value
            // A value of -1 is stored but does not touch the timestamp, so needPing keeps
            // measuring from the last real result.
            if (value != -1) {
                lastTestPingTime = System.currentTimeMillis()
            }
        }

    fun needPing(): Boolean {
        // On a fresh object lastTestPingTime is 0, so this is true; after a real ping it becomes
        // true again once more than 600000 ms have passed.
        return System.currentTimeMillis() - lastTestPingTime > TEST_PING_INTERVAL
    }


    @Expose(serialize = true, deserialize = true)
    var status: Int = 2

    @Expose(serialize = true, deserialize = true)
    var dropRate = 0f

    @Expose(serialize = true, deserialize = true)
    var tcpFailRate = 0f

    @Expose(serialize = true, deserialize = true)
    var errorRate = 0f

    @Expose(serialize = true, deserialize = true)
    var tempRating: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CityWithOneServerVo

        if (cityId != other.cityId) {
            return false
        }

        if (nation != other.nation) {
            return false
        }

        // Only the first server counts; a null list and an empty list both give null here and
        // compare equal.
        val serversId = serversList?.firstOrNull()?.serverId
        val otherServersId = other.serversList?.firstOrNull()?.serverId
        if (serversId != otherServersId) {
            return false
        }

        return groupId == other.groupId

    }

    override fun hashCode(): Int {
        var result = cityId
        result = 31 * result + (nation?.hashCode() ?: 0)
        result = 31 * result + groupId
        return result
    }

    override fun toString(): String {
        return "CityAndServersVo(cityId=$cityId, serversList=$serversList, cityName=$cityName, nation=$nation, " +
                "abbreviation=$abbreviation, speedTestFilePath=$speedTestFilePath, groupId=$groupId)"
    }
    fun getDisplayCityName(): String {
        // A city "Paris" whose first server is 12 gives "Paris-12". With no servers it gives
        // "Paris-null"; only a null cityName yields "unknown".
        return cityName?.plus("-")?.plus(serversList?.firstOrNull()?.serverId) ?: "unknown"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order must match the Parcel constructor exactly. testPing, status, the rate
        // fields and isRecommended are not written, so a copy read back starts with their
        // defaults.
        dest.run {
            writeInt(cityId)
            writeTypedList(serversList)
            writeString(cityName)
            writeString(nation)
            writeString(abbreviation)
            writeList(speedTestFilePath)
            // The Boolean travels as 1 or 0 and is read back by comparing with 1.
            writeInt(if (isPremium) 1 else 0)
            writeInt(groupId)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(source: Parcel) : this(
        source.readInt(),
        source.createTypedArrayList(ServersList.Server.CREATOR),
        source.readString(),
        source.readString(),
        source.readString(),
        arrayListOf<String>().also {
            // readList fills this new list in place, so the field always holds a list object after
            // reading.
            source.readList(it, String::class.java.classLoader)
        },
        1 == source.readInt(),
        source.readInt()
    )

    companion object {
        const val TEST_PING_INTERVAL = 1000 * 60 * 10 // 保存10分钟
        @JvmField
        val CREATOR: Parcelable.Creator<CityWithOneServerVo> =
            object : Parcelable.Creator<CityWithOneServerVo> {
                override fun createFromParcel(source: Parcel): CityWithOneServerVo? {
                    return CityWithOneServerVo(source)
                }

                override fun newArray(size: Int): Array<CityWithOneServerVo?> {
                    return arrayOfNulls(size)
                }
            }
    }


}
