package proxy

import app.common.NoLog

internal inline fun ldl(msg: () -> String) = NoLog.d("qos", msg)
