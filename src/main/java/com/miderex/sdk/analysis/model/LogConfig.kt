/*
 * Holds logging settings read from JSON through Gson: a host and an optional nested sampling block
 * with six integer fields. Both classes implement Parcelable so they can be passed through an
 * Android Parcel. Each Parcel constructor reads fields in exactly the order its writeToParcel
 * writes them. SampleConfig defaults connection to MAX and every other field to 0.
 */
package com.miderex.sdk.analysis.model

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class LogConfig(
    @SerializedName("host") var host: String? = null,
    @SerializedName("sampling") var sampling: SampleConfig? = null,
) : Parcelable {

    /**
     * Reads host, then sampling, in the order writeToParcel writes them; sampling is unpacked with
     * SampleConfig's class loader and may come back null.
     */
    internal constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(SampleConfig::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(host)
        parcel.writeParcelable(sampling, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Default value for SampleConfig.connection; the other sampling fields default to 0.
         */
        const val MAX = 10000

        @JvmField
        val CREATOR: Parcelable.Creator<LogConfig> = object : Parcelable.Creator<LogConfig> {
            override fun createFromParcel(parcel: Parcel): LogConfig {
                return LogConfig(parcel)
            }

            override fun newArray(size: Int): Array<LogConfig?> {
                return arrayOfNulls(size)
            }
        }
    }

    @Keep
    data class SampleConfig(
        @SerializedName("conn") var connection: Int = MAX,
        @SerializedName("disc") var disconnect: Int = 0,
        @SerializedName("act") var sdkInit: Int = 0,
        @SerializedName("cstart") var connectStart: Int = 0,
        @SerializedName("api") var api: Int = 0,
        @SerializedName("con2") var traffic: Int = 0,
    ) : Parcelable {

        /**
         * Reads the six ints positionally in the same order writeToParcel writes them, so
         * reordering either side silently swaps values between fields.
         */
        internal constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(connection)
            parcel.writeInt(disconnect)
            parcel.writeInt(sdkInit)
            parcel.writeInt(connectStart)
            parcel.writeInt(api)
            parcel.writeInt(traffic)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Because the companion object is named CREATOR, Kotlin exposes it as SampleConfig's
         * static CREATOR field.
         */
        companion object CREATOR : Parcelable.Creator<SampleConfig> {
            override fun createFromParcel(parcel: Parcel): SampleConfig {
                return SampleConfig(parcel)
            }

            override fun newArray(size: Int): Array<SampleConfig?> {
                return arrayOfNulls(size)
            }
        }
    }
}
