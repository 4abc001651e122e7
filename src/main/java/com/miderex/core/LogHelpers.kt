package com.miderex.core

import app.common.NoLog

internal inline fun String.e(msg: () -> String) = NoLog.e(this, msg)
internal inline fun String.d(msg: () -> String) = NoLog.d(this, msg)
