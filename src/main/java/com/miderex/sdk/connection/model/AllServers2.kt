/*
 * Models a server-list response that Gson reads from short JSON keys and that Android passes
 * between components as a Parcelable. Cities arrive in normal, premium, ads and vip groups, and
 * each city carries its own server list, alongside a result code, a port, a map of string keys to
 * integer lists and a timestamp. The companion grades the list's age from that timestamp and
 * checks whether a response is usable, while toServersList flattens the groups into the exposed
 * model.
 */
package com.miderex.sdk.connection.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.miderex.sdk.exposed.model.Server
import java.util.Calendar
import java.util.TimeZone

@Keep
data class AllServers2(
    @SerializedName(value = "e") var code: Int,
    @SerializedName(value = "cp") var port: Int,
    @SerializedName(value = "s", alternate = ["ds"]) var normalServers: List<CityWithOneServerVo>?,
    @SerializedName(value = "p", alternate = ["dp"]) var premiumServers: List<CityWithOneServerVo>?,
    @SerializedName(value = "a") var adsServers: List<CityWithOneServerVo>?,
    @SerializedName(value = "v") var vipServers: List<CityWithOneServerVo>?,
    @SerializedName(value = "mm") var mcc: HashMap<String, List<Int>>?,
    @SerializedName("ts") var time: Long = 0
) : Parcelable {
    /**
     * A code of 0 is the only value counted as success.
     */
    val isSuccess: Boolean get() = code == 0

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing either side alone
     * would misalign every later field.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.createTypedArrayList(CityWithOneServerVo.CREATOR),
        source.createTypedArrayList(CityWithOneServerVo.CREATOR),
        source.createTypedArrayList(CityWithOneServerVo.CREATOR),
        source.createTypedArrayList(CityWithOneServerVo.CREATOR),
        source.readSerializable() as HashMap<String, List<Int>>?,
        source.readLong()
    )

    /**
     * Each city contributes only the first entry of its serversList; when it has none, serverId
     * becomes -1 and config and rating are null. Groups are tagged 1 for normal, 2 for premium and
     * 3 for vip, adsServers is not carried over, and a null group stays null.
     */
    fun toServersList(): com.miderex.sdk.exposed.model.ServersList {
        return com.miderex.sdk.exposed.model.ServersList(normalServers?.map {
            val oneServer = it.serversList?.firstOrNull()
            Server(
                it.cityId,
                it.cityName,
                it.nation,
                it.abbreviation,
                it.isPremium,
                oneServer?.serverId ?: -1,
                oneServer?.config,
                oneServer?.rating,
                1
            )
        }, premiumServers?.map {
            val oneServer = it.serversList?.firstOrNull()
            Server(
                it.cityId,
                it.cityName,
                it.nation,
                it.abbreviation,
                it.isPremium,
                oneServer?.serverId ?: -1,
                oneServer?.config,
                oneServer?.rating,
                2
            )
        }, vipServers?.map {
            val oneServer = it.serversList?.firstOrNull()
            Server(
                it.cityId,
                it.cityName,
                it.nation,
                it.abbreviation,
                it.isPremium,
                oneServer?.serverId ?: -1,
                oneServer?.config,
                oneServer?.rating,
                3
            )
        })
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(code)
            writeInt(port)
            writeTypedList(normalServers)
            writeTypedList(premiumServers)
            writeTypedList(adsServers)
            writeTypedList(vipServers)
            writeSerializable(mcc)
            writeLong(time)
        }
    }

    override fun describeContents() = 0

    companion object {

        const val LIST_NO_TIMESTAMP = 0
        const val LIST_OUT_DATED = 1
        const val LIST_INNER_THREE_DAY = 2
        const val LIST_INNER_ONE_DAY = 3
        const val LIST_INNER_30_MIN = 4

        // returns freshness level
        fun getFreshness(allServers: AllServers2?): Int {
            // A null response or a zero timestamp gives LIST_NO_TIMESTAMP; otherwise the age is
            // current epoch milliseconds minus time, checked against three days, one day and 30
            // minutes in turn. For example, a list stamped two hours ago has age 7,200,000, which
            // passes only the 1,800,000 test and yields LIST_INNER_ONE_DAY, while a future
            // timestamp gives a negative age and LIST_INNER_30_MIN.
            when {
                allServers?.time == null || allServers.time == 0L -> return LIST_NO_TIMESTAMP
                else -> {
                    val currentTime =
                        Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
                    when {
                        currentTime - allServers.time > 259200_000 -> return LIST_OUT_DATED
                        currentTime - allServers.time > 86400_000 -> return LIST_INNER_THREE_DAY
                        currentTime - allServers.time > 1800_000 -> return LIST_INNER_ONE_DAY
                        else -> return LIST_INNER_30_MIN
                    }
                }
            }
        }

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
         * A successful answer (code 0) that holds servers.
         */
        fun isValid(allServers: AllServers2?): Boolean = allServers?.isSuccess == true && hasServers(allServers)

        /**
         * Only normal and premium groups count, so a response holding only ads or vip cities is
         * reported as having no servers.
         */
        fun hasServers(allServers: AllServers2?): Boolean {
            return when {
                allServers != null && !allServers.normalServers.isNullOrEmpty() -> true
                allServers != null && !allServers.premiumServers.isNullOrEmpty() -> true
                else -> false
            }
        }
    }
}
