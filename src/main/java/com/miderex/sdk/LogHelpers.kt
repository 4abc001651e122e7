/*
 * Routes SDK logging to NoLog and passes the message lambda through, so NoLog decides whether to
 * build the text; log always uses the tag "sdk".
 */
package com.miderex.sdk

import app.common.NoLog

internal inline fun logi(tag: String, msg: () -> String) = NoLog.i(tag, msg)
internal inline fun loge(tag: String, msg: () -> String) = NoLog.e(tag, msg)
internal inline fun log(msg: () -> String) = NoLog.d("sdk", msg)
