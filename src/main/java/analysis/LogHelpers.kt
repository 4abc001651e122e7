/*
 * Info and error logging for the analysis package, tagged "analysis", through NoLog.
 */
package analysis

import app.common.NoLog

internal inline fun logi(msg: () -> String) = NoLog.i("analysis", msg)

internal inline fun loge(msg: () -> String) = NoLog.e("analysis", msg)
