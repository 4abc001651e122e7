/*
 * Callback contract for VPN events: status updates with traffic counts, connection close details,
 * server selection and action changes. Most parameters are nullable, so implementers must handle
 * absent values.
 */
package com.miderex.sdk.exposed

import com.miderex.sdk.exposed.model.Server

interface VpnStatusListener {
    fun onVpnStatusUpdate(
        uploadedBytes: Long?,
        downloadedBytes: Long?,
        vpnStatusText: String?,
        vpnStatusCode: Int?,
        errorText: String?,
        errorCode: Int?,
        isConnected: Boolean?,
        timeStamp: Long
    )

    /**
     * The four traffic and duration counts default to 0L when omitted; the rest, including the
     * non-null failure count, must be passed.
     */
    fun onConnectionClosed(
        uploadedBytes: Long? = 0L,
        downloadedBytes: Long? = 0L,
        duration: Long? = 0L,
        trafficUsage: Long? = 0L,
        closeReason: String?,
        closeReasonCode: Int?,
        invalidPackageName: String?,
        invalidPackageNameCode: Int?,
        isFirstPacketException: Boolean?,
        numberOfEstablishedFailed: Int,
        timeStamp: Long
    )

    fun onServerSelected(server: Server)

    fun onActionChanged(actionChanged: String)
}
