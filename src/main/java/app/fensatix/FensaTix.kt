/*
 * Reports crashes once enable has been called, and remembers in a weakly held set the objects
 * whose crashes were reported. reportCrash marks its object and sends the throwable to
 * CrashReporter and ErrorReporter when c_2.i() is true. It then passes the throwable to
 * postToMainThread, whose posted Runnable reports itself and so returns early if run again.
 */
package app.fensatix

import android.os.Handler
import android.os.Looper
import com.facebook.c_2
import java.util.Collections
import java.util.WeakHashMap
import v3.CrashReporter
import v3.ErrorReporter

object FensaTix {
    private val ignoredObjects: MutableSet<Any>
    private var enabled = false

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun isPostEnabled(): Boolean {
        return false
    }

    @JvmStatic
    fun reportCrash(th: Throwable?, ignoreObj: Any) {
        if (!enabled) return
        ignoredObjects.add(ignoreObj)
        if (c_2.i()) {
            CrashReporter.log(th)
            ErrorReporter.Factory.report(th, ErrorReporter.ReportTarget.FensaTix).send()
        }
        postToMainThread(th)
    }

    @JvmStatic
    fun isIgnored(ignoreObj: Any): Boolean {
        return ignoredObjects.contains(ignoreObj)
    }

    @JvmStatic
    fun postToMainThread(th: Throwable?) {
        // Rethrows the crash on the main thread when posting is enabled
        if (isPostEnabled()) {
            Handler(Looper.getMainLooper())
                .post(object : Runnable {
                    override fun run() {
                        if (isIgnored(this)) {
                            return
                        }
                        try {
                            throw RuntimeException(th)
                        } catch (localThrowable: Throwable) {
                            FensaTix.reportCrash(localThrowable, this)
                        }
                    }
                })
        }
    }

    init {
        // The set is backed by WeakHashMap, so marked objects can still be reclaimed by the
        // garbage collector.
        ignoredObjects = Collections.newSetFromMap(WeakHashMap())
    }
}
