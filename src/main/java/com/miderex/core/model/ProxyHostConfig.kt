package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Host rules sent with a connect: the proxy host mode (100 black list, 101 white list, 102
 * transparent), the pass hosts, the pass IPs and the proxy hosts.
 */
class ProxyHostConfig(
    val mode: Int,
    val passHosts: List<String>?,
    val passIps: List<String>?,
    val proxyHosts: List<String>?,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(mode)
        dest.writeStringList(passHosts)
        dest.writeStringList(passIps)
        dest.writeStringList(proxyHosts)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ProxyHostConfig> {
            override fun createFromParcel(parcel: Parcel): ProxyHostConfig = ProxyHostConfig(
                parcel.readInt(), parcel.createStringArrayList(), parcel.createStringArrayList(),
                parcel.createStringArrayList()
            )

            override fun newArray(size: Int): Array<ProxyHostConfig?> = arrayOfNulls(size)
        }
    }
}
