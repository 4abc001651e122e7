package app.location2

import com.miderex.sdk.analysis.model.LogConfig

/**
 * Type token so LogConfig keeps its generic type for y8.a_2.
 */
class LogConfigType : com.google.gson.reflect.TypeToken<LogConfig>()
