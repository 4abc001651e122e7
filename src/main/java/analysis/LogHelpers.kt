package analysis

import app.common.NoLog

internal inline fun logi(msg: () -> String) = NoLog.i("analysis", msg)
