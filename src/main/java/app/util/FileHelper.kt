/*
 * Two forwards to tunnel.FileHelper; every call asks it again, and nothing is cached here.
 */
package app.util

import android.content.Context
import java.io.File

/**
 * The protect socket file and the local SOCKS5 port, as app/proxy uses them.
 */
object FileHelper {
    fun socketFile(context: Context): File = tunnel.FileHelper.getProtectFile(context)

    fun localPort(): Int = tunnel.FileHelper.getLocalSocks5Port()
}
