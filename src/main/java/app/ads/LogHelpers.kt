/*
 * Info logging for the ads package, tagged "ads", through NoLog.
 */
package app.ads

import app.common.NoLog

internal inline fun logi(msg: () -> String) = NoLog.i("ads", msg)
