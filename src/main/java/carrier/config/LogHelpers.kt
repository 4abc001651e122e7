package carrier.config

import app.common.NoLog

internal inline fun logug(msg: () -> String) = NoLog.d("config", msg)
