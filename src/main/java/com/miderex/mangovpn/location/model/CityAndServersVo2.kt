/*
 * Holds one selectable location entry. It is read from JSON through the Gson keys and passed
 * between Android components as a Parcelable. Besides the server-supplied constructor fields, it
 * carries client-side state such as ping results, rating and the recommended flag, none of which
 * is written to the parcel. Sentinel cityId values set by the companion factories turn an instance
 * into an auto-select row or a section title. The testPing setter and needPing share
 * lastTestPingTime so that pinging repeats at most once per TEST_PING_INTERVAL.
 */
package com.miderex.mangovpn.location.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.miderex.sdk.exposed.model.Server
import app.net.ApiUrls
import java.util.Locale

@Keep
data class CityAndServersVo2(
    @SerializedName("cid") var cityId: Int,
    @SerializedName(value = "vps", alternate = ["sl"]) var serversList: List<ServersList.Server>?,
    @SerializedName("cty") var cityName: String?,
    @SerializedName("crty") var nation: String?,
    @SerializedName("abrv") var abbreviation: String?,
    @SerializedName("sp") var speedTestFilePath: List<String>?,
    @SerializedName("isp") var isPremium: Boolean = false,
    @SerializedName("sid") var serverId: Int = 0,
)
    : Parcelable {
    @Expose(deserialize = true, serialize = true) var status: Int = 2

    /**
     * While no category has been assigned, the getter falls back to nation; createTitle sets it
     * explicitly.
     */
    var category: String? = null
        get() = field ?: nation

    @Expose(deserialize = false, serialize = false) var isRecommended = false

    @Expose(deserialize = true, serialize = true) var testPing = 0
        set(value) {
            field = value
            // -1 leaves the last ping time unchanged
            if (value != -1) {
                // Stamping the time here makes needPing return false for the next
                // TEST_PING_INTERVAL.
                lastTestPingTime = System.currentTimeMillis()
            }
        }

    @Expose(deserialize = true, serialize = true) private var lastTestPingTime = 0L

    @Expose(
        deserialize = true, serialize = true
    ) var rating: String? = null
    val decoration: Int?
        get() = rating?.let {
            Math.rint(it.toDouble() / 25).toInt()
        }

    /**
     * Joins the name and server id, so "Oslo" with serverId 4 reads "Oslo-4"; a null cityName
     * gives "unknown".
     */
    val displayCityName: String
        get() {
            cityName?.let {
                return "$it-$serverId"
            }
            return "unknown"
        }

    @Expose(
        deserialize = true, serialize = true
    ) var config: String? = null

    @Expose(deserialize = true, serialize = true) var dropRate = 0f
    @Expose(deserialize = true, serialize = true) var errorRate = 0f
    @Expose(deserialize = true, serialize = true) var tcpFailRate = 0f
    @Expose(
        deserialize = true, serialize = true
    ) var tempRating = 0

    /**
     * First is a remote image URL built from the abbreviation as given. Second is a bundled
     * drawable id looked up by the lowercased code, null when the code is absent from CityList's
     * map. Locale.ENGLISH keeps "IT" mapping to "it" on a Turkish-locale device too.
     */
    val flag: Pair<String, Int?>
        get() = Pair(
            ApiUrls.secondaryUrl + "$abbreviation.png",
            abbreviation?.lowercase(Locale.ENGLISH)
                ?.let { CityList.getFlagDrawableIds()[it] }
        )

    val isAutoSelect: Boolean
        get() = cityId == -10298

    val isAutoSelectFastestCountryServer: Boolean
        get() = cityId == -10333

    val isTitle: Boolean
        get() = cityId == -9876

    fun needPing(): Boolean {
        // lastTestPingTime starts at 0, so this is true until a ping other than -1 is recorded;
        // the gap must strictly exceed 600000 ms.
        return System.currentTimeMillis() - lastTestPingTime > TEST_PING_INTERVAL
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the eight constructor properties are written, in the order the parcel constructor reads
     * them. status, testPing, rating, config, category and the other body properties therefore
     * come back at their defaults.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(cityId)
        dest.writeTypedList(serversList)
        dest.writeString(cityName)
        dest.writeString(nation)
        dest.writeString(abbreviation)
        dest.writeList(speedTestFilePath)
        dest.writeInt(
            if (isPremium) 1
            else 0
        )
        dest.writeInt(serverId)
    }

    /**
     * Only serverId, cityId, nation and isPremium decide equality; names, server lists and ping
     * state are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CityAndServersVo2

        if (serverId != other.serverId) return false
        if (cityId != other.cityId) return false
        if (nation != other.nation) return false
        if (isPremium != other.isPremium) return false

        return true
    }

    /**
     * Hashes a subset of the equals fields (serverId is left out), so equal objects still hash
     * alike; a null nation hashes to 0 through Kotlin's nullable hashCode.
     */
    override fun hashCode(): Int {
        var result = cityId

        result = 31 * result + nation.hashCode()
        result = 31 * result + isPremium.hashCode()

        return result
    }

    override fun toString(): String {
        return "CityAndServersVo(cityId=$cityId, serverId=$serverId, cityName=$cityName, " +
                "nation=$nation, abbreviation=$abbreviation, " +
                "speedTestFilePath=$speedTestFilePath, isPremium=$isPremium)"
    }

    constructor(parcel: Parcel) : this(parcel.readInt(),
                                       parcel.createTypedArrayList(ServersList.Server.CREATOR),
                                       parcel.readString(),
                                       parcel.readString(),
                                       parcel.readString(),
                                       ArrayList<String>().also {
                                           parcel.readList(it, String::class.java.classLoader)
                                       },
                                       1 == parcel.readInt(),
                                       parcel.readInt())

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CityAndServersVo2> {
            override fun createFromParcel(parcel: Parcel): CityAndServersVo2 {
                return CityAndServersVo2(parcel)
            }

            override fun newArray(size: Int): Array<CityAndServersVo2?> {
                return arrayOfNulls(size)
            }
        }

        const val TEST_PING_INTERVAL = 10 * 60 * 1000 // refresh test ping every 10 minutes

        fun createAutoSelect(
            country: String? = null, isPremium: Boolean = false
        ): CityAndServersVo2 {
            // The country lands in the cityName slot and serverId defaults to 0, so
            // createAutoSelect("Spain") displays as "Spain-0".
            return CityAndServersVo2(
                -10298, null, country, null, null, null, isPremium
            )
        }

        // serverId stays at its default 0 and no server list is attached.
        fun createRecommended(city: Server): CityAndServersVo2 {
            return CityAndServersVo2(
                city.cityId,
                null,
                city.cityName,
                city.nation,
                city.abbreviation,
                null,
                city.isPremium
            ).apply { isRecommended = true }
        }

        fun createTitle(category: String, showRecommended: Boolean,
                        iso: String?): CityAndServersVo2 {
            // iso goes into abbreviation so that flag resolves for the title row; category is set
            // because nation is null here.
            return CityAndServersVo2(
                -9876, null, null, null, iso, null, false
            ).apply {
                this.category = category
                this.isRecommended = showRecommended
            }
        }
    }
}
