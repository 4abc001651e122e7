/*
 * PStore.d hands its message lambda to NoLog.d with the tag "proxy".
 */
package app.proxy

import app.common.NoLog

object PStore {
    inline fun d(msg: () -> String) = NoLog.d("proxy", msg)
}
