/*
 * Exposes the install channel and the user id as flows that callers collect.
 */
package com.miderex.network;

import kotlinx.coroutines.flow.Flow;

/**
 * Supplies the install channel and the user id for the public parameters.
 */
public interface ParamFetcher {
    Flow<String> getInstallChannel();

    Flow<String> getUUid();
}
