/*
 * Returns the given ServerQuality unchanged, null included, and does no suspending work.
 */
package app.location2

import com.miderex.sdk.connection.model.ServerQuality

internal suspend fun serverQualityCoroutine(quality: ServerQuality?): ServerQuality? {
    return quality
}
