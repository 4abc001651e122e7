/*
 * Names the protect and monitor workers' socket files by delegating to tunnel.FileHelper.
 */
package util

import android.content.Context
import java.io.File

/**
 * The socket files the service's own workers listen on.
 */
object FileHelper {
    fun protectSocketFile(context: Context): File = tunnel.FileHelper.getProtectFile(context)

    fun monitorSocketFile(context: Context): File = tunnel.FileHelper.getAnalyseFile(context)
}
