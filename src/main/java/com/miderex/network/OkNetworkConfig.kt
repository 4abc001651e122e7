package com.miderex.network

import retrofit2.Converter

/**
 * Settings of the network library: base URL, the hosts that get the public parameters and their
 * source, logging and the converters.
 */
class OkNetworkConfig private constructor(
    val baseUrl: String,
    val pubParamHosts: List<String>,
    val paramFetcher: ParamFetcher?,
    val okHttpLogging: Boolean,
    val converterFactories: List<Converter.Factory>,
) {
    class Builder {
        private var baseUrl = ""
        private var pubParamHosts: List<String> = emptyList()
        private var paramFetcher: ParamFetcher? = null
        private var okHttpLogging = false
        private var converterFactories: List<Converter.Factory> = emptyList()

        fun okHttpLogging(enable: Boolean) = apply { okHttpLogging = enable }

        fun enablePublicParam(hosts: List<String>, fetcher: ParamFetcher) = apply {
            pubParamHosts = hosts
            paramFetcher = fetcher
        }

        fun setBaseUrl(url: String) = apply { baseUrl = url }

        fun setConverterFactories(factories: List<Converter.Factory>) = apply { converterFactories = factories }

        fun build() = OkNetworkConfig(baseUrl, pubParamHosts, paramFetcher, okHttpLogging, converterFactories)
    }
}
