/*
 * Copies the bundled "acl" asset files into the app's no-backup directory once per install or
 * update. Construction launches a GlobalScope coroutine, so the constructor returns before the
 * copy is done. The coroutine compares the package's lastUpdateTime with the value saved under
 * "AssetUpdateTime" in DeviceStore prefs. If they differ, it copies the files and then saves the
 * new time.
 */
package carrier.config

import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AssetRepository {

    companion object {
        @JvmStatic val TAG = AssetRepository::class.java.simpleName

        @JvmStatic private var instance: AssetRepository? = null
    }

    init {
        // Copies the bundled "acl" assets again whenever the app was updated.
        GlobalScope.launch {
            val info = DeviceStore.instance.context.packageManager.getPackageInfo(DeviceStore.instance.context.packageName,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    PackageManager.GET_SIGNING_CERTIFICATES
                else
                    @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            )

            // The default -1 cannot equal a real lastUpdateTime, so a first run with nothing saved
            // also copies.
            if (DeviceStore.instance.prefs.getLong("AssetUpdateTime", -1) != info.lastUpdateTime) {
                val am = DeviceStore.instance.context().assets

                try {
                    // Each asset keeps its own file name. FileOutputStream truncates, so a file
                    // left by an earlier version is overwritten.
                    am.list("acl")!!.forEach { path ->
                        am.open("acl/$path").use { input ->
                            FileOutputStream(File(DeviceStore.instance.context().noBackupFilesDir, path)).use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                } catch (_: IOException) { }
                // The time is saved even when a copy threw IOException, so the copy is not tried
                // again until lastUpdateTime changes.
                DeviceStore.instance.prefs.edit().putLong("AssetUpdateTime", info.lastUpdateTime).apply()
            }
        }
    }

}
