/*
 * Private Gson type token describing LogConfig, for reading JSON into it.
 */
package app.location2

import com.miderex.sdk.analysis.model.LogConfig

private val logConfigToken = object : com.google.gson.reflect.TypeToken<LogConfig>() {}
