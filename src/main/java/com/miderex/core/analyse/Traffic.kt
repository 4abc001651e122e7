package com.miderex.core.analyse

import android.os.Parcel
import android.os.Parcelable

/**
 * Byte totals reported by tun2socks and the speeds (bytes per second) TrafficMonitor derives from
 * them.
 */
data class Traffic(
    var uploaded: Long = 0L,
    var downloaded: Long = 0L,
    var uploadSpeed: Long = 0L,
    var downloadSpeed: Long = 0L,
    var maxUploadSpeed: Long = 0L,
    var maxDownloadSpeed: Long = 0L,
) : Parcelable {

    val upload: Long get() = uploadSpeed
    val download: Long get() = downloadSpeed
    val a: Long get() = uploadSpeed
    val b: Long get() = downloadSpeed
    val uploadTotal: Long get() = uploaded
    val downloadTotal: Long get() = downloaded
    val sent: Long get() = uploaded
    val received: Long get() = downloaded
    val total: Long get() = uploaded + downloaded

    // The connected time in ms of the session these totals close; set by the service on stop.
    var elapsed: Long = 0L

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(uploaded)
        dest.writeLong(downloaded)
        dest.writeLong(uploadSpeed)
        dest.writeLong(downloadSpeed)
        dest.writeLong(maxUploadSpeed)
        dest.writeLong(maxDownloadSpeed)
        dest.writeLong(elapsed)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Traffic> {
            override fun createFromParcel(parcel: Parcel): Traffic = Traffic(
                parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readLong(),
                parcel.readLong(), parcel.readLong()
            ).also { it.elapsed = parcel.readLong() }

            override fun newArray(size: Int): Array<Traffic?> = arrayOfNulls(size)
        }
    }
}
