/*
 * Models one city entry with its servers. Gson fills it from JSON names, and it moves between
 * Android components as a Parcelable. Only the constructor fields travel through the parcel; the
 * ping and failure statistics stay in memory. Setting testPing stamps a time that needPing
 * compares against TEST_PING_INTERVAL. Equality rests on the city id, nation, premium flag and the
 * first server's id.
 */
package com.miderex.mangovpn.location.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import app.net.ApiUrls

import java.util.Locale

import kotlin.math.round

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class CityWithOneServerVo(
    @SerializedName("cid")
    var cityId: Int,
    @SerializedName(value = "vps", alternate = ["sl"])
    var serversList: List<ServersList.Server>?,
    @SerializedName("cty")
    var cityName: String?,
    @SerializedName("crty")
    var nation: String?,
    @SerializedName("abrv")
    var abbreviation: String?,
    @SerializedName("sp")
    var speedTestFilePath: List<String>?,
    @SerializedName("isp")
    var isPremium: Boolean = false,
): Parcelable {
    /**
     * Returns the nation while no category has been set, so setting it back to null restores that
     * fallback.
     */
    var category: String? = null
        get() = field ?: nation

    @Expose(serialize = true, deserialize = true)
    var tempRating: Int = 0

    @Expose(serialize = false, deserialize = false)
    var isRecommended: Boolean = false

    @Expose(serialize = true, deserialize = true)
    var status = 2

    @Expose(serialize = true, deserialize = true)
    var dropRate: Float = 0f

    @Expose(serialize = true, deserialize = true)
    var errorRate: Float = 0f

    @Expose(serialize = true, deserialize = true)
    var tcpFailRate: Float = 0f

    @Expose(serialize = true, deserialize = true)
    private var lastTestPingTime: Long = 0L

    /**
     * Every value except -1 records the current time. A fresh object has time 0, so needPing stays
     * true until the first such set.
     */
    @Expose(serialize = true, deserialize = true)
    var testPing: Int = 0
        set(value) {
            field = value
            if (value != -1) {
                lastTestPingTime = System.currentTimeMillis()
            }
        }

    /**
     * Reads in the same order that writeToParcel writes; fields outside the constructor come back
     * at their defaults.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.createTypedArrayList(ServersList.Server.CREATOR),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        ArrayList<String>().also { parcel.readList(it, String::class.java.classLoader) },
        parcel.readInt() == 1
    )

    fun needPing(): Boolean = System.currentTimeMillis() - lastTestPingTime > TEST_PING_INTERVAL

    /**
     * Uses a subset of the fields that equals compares, so equal objects still hash alike.
     */
    override fun hashCode(): Int {
        var result = cityId
        result = 31 * result + (nation?.hashCode() ?: 0)
        result = 31 * result + isPremium.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CityWithOneServerVo
        return (
                cityId == other.cityId &&
                        nation == other.nation &&
                        serversList?.firstOrNull()?.serverId == other.serversList?.firstOrNull()?.serverId &&
                        isPremium == other.isPremium)
    }

    override fun toString(): String {
        return "CityAndServersVo(cityId=$cityId, serversList=$serversList, cityName=$cityName" +
                ", nation=$nation, abbreviation=$abbreviation, speedTestFilePath=$speedTestFilePath" +
                ", isPremium=$isPremium)"
    }

    /**
     * Null ratings are dropped, and the rest are averaged, divided by 25 and rounded: ratings 50
     * and 100 give 75, then 3.0, then 3. With no ratings the average is NaN, which converts to 0.
     * A null server list gives null.
     */
    fun getDecoration(): Int? = serversList?.map { it?.rating?.toDouble() }
            ?.mapNotNull { it }?.average()?.div(25.0)?.let { round(it).toInt() }

    /**
     * For the city Paris whose first server has id 12, this gives Paris-12; a null city name gives
     * unknown.
     */
    fun getDisplayCityName() = cityName?.let { "$it-". plus(serversList?.firstOrNull()?.serverId).toString() } ?: "unknown"

    /**
     * Pairs a remote image URL with a local lookup. Locale.ENGLISH keeps the lowercase key the
     * same under every device locale.
     */
    fun getFlag() = Pair("${ApiUrls.instance.secondaryUrl}$abbreviation.png",
        CityList.flagMap()[abbreviation?.lowercase(Locale.ENGLISH)])

    // Reserved city ids mark special list entries rather than real cities
    fun isAutoSelect() = cityId == -10298

    fun isAutoSelectFastestCountryServer() = cityId == -10333

    fun isTitle() = cityId == -9876

    /**
     * The write order must match the reads in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(cityId)
        parcel.writeTypedList(serversList)
        parcel.writeString(cityName)
        parcel.writeString(nation)
        parcel.writeString(abbreviation)
        parcel.writeList(speedTestFilePath)
        parcel.writeInt(if (isPremium) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CityWithOneServerVo> {
            override fun createFromParcel(parcel: Parcel): CityWithOneServerVo = CityWithOneServerVo(parcel)
            override fun newArray(size: Int): Array<CityWithOneServerVo?> = arrayOfNulls(size)
        }

        /**
         * Ten minutes in milliseconds.
         */
        const val TEST_PING_INTERVAL = 1000 * 60 * 10
    }
}
