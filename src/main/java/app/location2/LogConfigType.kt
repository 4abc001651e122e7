package app.location2

import com.miderex.sdk.analysis.model.LogConfig

/**
 * Type token so LogConfig keeps its generic type for com.google.gson.reflect.TypeToken.
 */
class LogConfigType : com.google.gson.reflect.TypeToken<LogConfig>()
