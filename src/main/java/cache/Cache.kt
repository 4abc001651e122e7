/*
 * create sets dir only once; later calls return at once, whatever context they pass.
 */
package cache

import android.content.Context
import java.io.File

/** The app's file cache directory, created once per process. */
object Cache {
    @Volatile
    var dir: File? = null
        private set

    @JvmStatic
    fun create(context: Context) {
        if (dir != null) return
        val d = File(context.cacheDir, "app")
        // On failure dir stays null, so a later create tries again.
        if (!d.exists() && !d.mkdirs()) throw IllegalStateException("cannot create cache dir " + d)
        dir = d
    }
}
