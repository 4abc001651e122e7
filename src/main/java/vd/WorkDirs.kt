/*
 * Delegates to tunnel.FileHelper.getDataDirs and keeps the order it returns.
 */
package vd

import android.content.Context
import java.io.File
import tunnel.FileHelper

/**
 * Candidate working directories for the native helpers, in order of preference.
 */
object WorkDirs {
    fun candidates(context: Context): List<File> = FileHelper.getDataDirs(context)
}
