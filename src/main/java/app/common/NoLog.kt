package app.common

import android.util.Log

/**
 * The app's log switch. Messages are built lazily and written only while isDebugging is on, so
 * release runs neither build nor print them. The small log helpers of the other packages hand on
 * to this object.
 */
object NoLog {
    @JvmField var isDebugging = false

    /**
     * Being inline, these functions allocate no lambda, and the message code runs only inside the
     * check.
     */
    inline fun e(tag: String, msg: () -> String) { if (isDebugging) Log.e(tag, msg()) }
    inline fun w(tag: String, msg: () -> String) { if (isDebugging) Log.w(tag, msg()) }
    inline fun i(tag: String, msg: () -> String) { if (isDebugging) Log.i(tag, msg()) }
    inline fun d(tag: String, msg: () -> String) { if (isDebugging) Log.d(tag, msg()) }
}
