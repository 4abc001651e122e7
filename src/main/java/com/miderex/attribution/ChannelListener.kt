package com.miderex.attribution

import android.os.Bundle

/** Receives the install channel that ChannelManager resolved, and the Kochava attribution when it has one. */
interface ChannelListener {
    fun onGetChannel(bundle: Bundle)

    fun onGetKochava(bundle: Bundle)
}
