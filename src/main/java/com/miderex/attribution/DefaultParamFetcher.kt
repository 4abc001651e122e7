/*
 * Supplies the network library's public request parameters as flows built on PreferencesKeys;
 * getDefaultRetrofit in ChannelManager passes an instance of it to enablePublicParam.
 */
package com.miderex.attribution

import app.attribution.InstallChannelStreamFlow
import app.attribution.PreferencesKeys
import com.miderex.network.ParamFetcher
import kotlinx.coroutines.flow.Flow

internal class DefaultParamFetcher : ParamFetcher {

    override fun getInstallChannel(): Flow<String> {
        return InstallChannelStreamFlow(PreferencesKeys.preferencesFlow)
    }

    override fun getUUid(): Flow<String> {
        return PreferencesKeys.channelFlow
    }
}
